package com.bi.downloadmanager.debug.variables;

import com.airhacks.afterburner.views.I18NFXMLView;

import java.util.ResourceBundle;

/**
 * Uses the given bundle for its localized FXML.
 */
public class DebugVariablesView extends I18NFXMLView {
	public DebugVariablesView(ResourceBundle resources) {
		bundle = resources;
	}
}
