/*
 * Holds the debug panel's visibility, which starts hidden; others observe it read-only and can
 * change it only through toggle.
 */
package com.bi.downloadmanager.debug;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

public class DebugViewModel {
	ReadOnlyBooleanWrapper visibility = new ReadOnlyBooleanWrapper(false);

	public ReadOnlyBooleanProperty visibilityProperty() {
		return visibility.getReadOnlyProperty();
	}

	public void toggle() {
		visibility.set(!visibility.getValue());
	}
}
