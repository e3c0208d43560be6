/*
 * FXML view for the debug variables table, loaded with the supplied resource bundle.
 */
package com.bi.downloadmanager.debug.variables;

import com.airhacks.afterburner.views.FXMLView;

import java.util.ResourceBundle;

public class DebugVariablesView extends FXMLView {
	public DebugVariablesView(ResourceBundle resources) {
		bundle = resources;
	}
}
