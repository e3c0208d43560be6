/*
 * Holds one shared flag, false at start, that the storage info pane's visibility is bound to.
 */
package com.bi.downloadmanager.storageinfo;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class StoreInfoViewModel {
    public BooleanProperty visible = new SimpleBooleanProperty(false);
}
