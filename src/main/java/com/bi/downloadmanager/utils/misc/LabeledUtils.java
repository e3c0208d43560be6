/*
 * Binds a Labeled control's text to a resource-bundle lookup so it follows bundle changes; both
 * public overloads build a ResourceTextBinding and share one private binder.
 */
package com.bi.downloadmanager.utils.misc;

import com.bi.downloadmanager.utils.bindings.ResourceTextBinding;

import java.util.ResourceBundle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Labeled;

public class LabeledUtils
{

	public static void bindTextPropertyOf(SimpleObjectProperty<ResourceBundle> resourceProperty, Labeled labeled,
	        String key)
	{
		// A fixed key is wrapped in its own property, so only bundle changes trigger a recompute.
		bindTextPropertyOf(labeled, new ResourceTextBinding(new SimpleObjectProperty<>(key), resourceProperty));
	}

	public static void bindTextPropertyOf(SimpleObjectProperty<ResourceBundle> resourceProperty, Labeled labeled,
	        SimpleObjectProperty<String> keyProperty)
	{
		bindTextPropertyOf(labeled, new ResourceTextBinding(keyProperty, resourceProperty));
	}

	private static void bindTextPropertyOf(Labeled labeled, ResourceTextBinding resourceTextBinding)
	{
		labeled.textProperty().bind(resourceTextBinding);
	}
}
