/*
 * Produces a localized, parameterized string that recomputes whenever the resource bundle, the
 * message key or the parameter list changes. The constructor registers all three as dependencies,
 * and computeValue hands the current bundle, key and parameters to Messages.getString.
 */
package com.bi.downloadmanager.utils.bindings;

import com.bi.downloadmanager.utils.Messages;

import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableStringValue;
import javafx.collections.ObservableList;

public class MessageFormatBinding extends StringBinding
{
	private final SimpleObjectProperty<ResourceBundle> resourceBundleProperty;
	private final ObservableStringValue                messagesProperty;
	private final ObservableList<String>               params;

	public MessageFormatBinding(SimpleObjectProperty<ResourceBundle> resourceBundleProperty,
	        ObservableStringValue messagesProperty, ObservableList<String> paramsProperty)
	{
		this.resourceBundleProperty = resourceBundleProperty;
		this.messagesProperty = messagesProperty;
		this.params = paramsProperty;
		bind(resourceBundleProperty, messagesProperty, paramsProperty);
	}

	@Override
	protected String computeValue()
	{
		// A null key gives an empty string without any lookup, so bound text stays blank until a
		// key is set.
		if (Objects.isNull(messagesProperty.get()))
		{
			return "";
		}
		return Messages.getString(resourceBundleProperty.get(), messagesProperty.get(), params.toArray());
	}
}
