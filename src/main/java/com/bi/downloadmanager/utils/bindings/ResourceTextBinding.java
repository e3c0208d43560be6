/*
 * Looks up a resource-bundle string keyed by an observable expression, recomputing when the key or
 * the bundle changes.
 */
package com.bi.downloadmanager.utils.bindings;

import java.util.ResourceBundle;

import javafx.beans.binding.ObjectExpression;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.SimpleObjectProperty;

public class ResourceTextBinding extends StringBinding
{
	private final ObjectExpression               expression;
	private final SimpleObjectProperty<ResourceBundle> resourceProperty;

	public ResourceTextBinding(ObjectExpression expression,
	        SimpleObjectProperty<ResourceBundle> resourceProperty)
	{
		this.expression = expression;
		this.resourceProperty = resourceProperty;
		bind(this.expression, this.resourceProperty);
	}

	@Override
	protected String computeValue()
	{
		// A null key gives an empty string instead of a lookup.
		if (expression.isNull().get())
		{
			return "";
		}
		// The key's string form is the lookup key; ResourceBundle.getString throws
		// MissingResourceException when the bundle lacks it.
		return resourceProperty.get().getString(expression.asString().get());
	}
}
