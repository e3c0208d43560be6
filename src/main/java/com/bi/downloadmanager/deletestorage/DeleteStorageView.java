package com.bi.downloadmanager.deletestorage;

import com.airhacks.afterburner.views.I18NFXMLView;
import com.bi.downloadmanager.utils.View;

import java.util.ResourceBundle;

/**
 * Marker interface lets navigation target this view by class.
 */
public class DeleteStorageView extends I18NFXMLView implements View {
	public DeleteStorageView(ResourceBundle resourceBundle) {
		this.bundle = resourceBundle;
	}
}
