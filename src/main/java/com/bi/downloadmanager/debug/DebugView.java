package com.bi.downloadmanager.debug;

import com.airhacks.afterburner.views.I18NFXMLView;

import java.util.ResourceBundle;

/**
 * Uses the given bundle for its localized FXML.
 */
public class DebugView extends I18NFXMLView {
	public DebugView(ResourceBundle resources) {
		this.bundle = resources;
	}
}
