/*
 * FXML view for the deletion screen; implementing View allows it to be a navigation target.
 */
package com.bi.downloadmanager.deletestorage;

import com.airhacks.afterburner.views.FXMLView;
import com.bi.downloadmanager.utils.View;

import java.util.ResourceBundle;

public class DeleteStorageView extends FXMLView implements View {
	public DeleteStorageView(ResourceBundle resourceBundle) {
		this.bundle = resourceBundle;
	}
}
