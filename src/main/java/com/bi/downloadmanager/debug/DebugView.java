/*
 * FXML view for the debug panel that passes the given resource bundle to its FXML.
 */
package com.bi.downloadmanager.debug;

import com.airhacks.afterburner.views.FXMLView;

import java.util.ResourceBundle;

public class DebugView extends FXMLView {
	public DebugView(ResourceBundle resources) {
		this.bundle = resources;
	}
}
