/*
 * Connects the debug panel's controls to shared state. The close button flips DebugViewModel, and
 * the panel's visibility follows that model. The session tab shows the variables table, and a
 * button opens the application data folder through ExternalLinkService.
 */
package com.bi.downloadmanager.debug;

import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.debug.variables.DebugVariablesView;
import com.bi.downloadmanager.utils.ExternalLinkService;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.layout.Pane;

import javax.inject.Inject;

public class DebugPresenter implements Initializable {
	@Inject
	DebugViewModel debugViewModel;
	@Inject
	ExternalLinkService externalLinkService;
	@Inject
	ConfigurationModel configurationModel;
	@FXML
	public Button closeButton;
	@FXML
	public Pane main;
	@FXML
	public Tab session;
	@FXML
	public Button openAppDir;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		closeButton.setOnMouseClicked(event -> debugViewModel.toggle());
		// Because the property is bound, the panel can only be shown or hidden through the model;
		// calling setVisible on main directly would throw.
		main.visibleProperty().bind(debugViewModel.visibilityProperty());

		session.setContent(new DebugVariablesView(resources).getView());
		// The folder is looked up when the button is clicked, so a path set later through
		// setApplicationFolder is used.
		openAppDir.setOnMouseClicked(event -> externalLinkService.openLinkInBrowser(configurationModel.getApplicationFolder().toString()));
	}
}
