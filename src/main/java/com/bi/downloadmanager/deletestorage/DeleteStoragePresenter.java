/*
 * Runs the deletion of the selected device's contents and shows its progress. Each time
 * SubNavigationService reports this view as current, the presenter hides the retry button and the
 * error, resets DeleteService, points it at the current device directory and starts it. Progress
 * updates drive the percent label and the bar. On failure the retry button and error message
 * appear, and the button repeats the same restart. On success it navigates to ProductVersionsView
 * if a previous cached product version exists, otherwise to DownloadView.
 */
package com.bi.downloadmanager.deletestorage;

import com.bi.downloadmanager.download.DownloadView;
import com.bi.downloadmanager.localcache.ProductVersionsView;
import com.bi.downloadmanager.settings.SettingsModel;
import com.bi.downloadmanager.system.ExternalDeviceModel;
import com.bi.downloadmanager.utils.SubNavigationService;
import com.bi.downloadmanager.utils.View;
import com.bi.downloadmanager.utils.misc.LabeledUtils;
import com.bi.downloadmanager.workers.delete.DeleteService;

import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeleteStoragePresenter implements Initializable {
	private static final Logger logger = LogManager.getLogger(DeleteStoragePresenter.class);

	private static final String KEY_DEVICE_NOT_EMPTY_TITLE = "product.msg.sdcard_not_empty_title";
	private static final String KEY_PROCESS_DELETE_TEXT = "product.update.process_step_delete";
	private static final String KEY_DELETE = "player.label.delete";
	private static final String KEY_MESSAGE_DELETE_ERROR = "card.msg.delete_error";

	@Inject
	ExternalDeviceModel externalDeviceModel;
	@Inject
	DeleteService deleteService;
	@Inject
	SettingsModel settingsModel;
	@Inject
	SubNavigationService subNavigationService;

	@FXML
	Label deleteTitleLabel;
	@FXML
	Label deleteLabel;
	@FXML
	Label deletePercent;
	@FXML
	Label deleteMessageLabel;
	@FXML
	Button deleteButton;
	@FXML
	ProgressBar deleteProgressBar;

	/**
	 * Wraps the bundle so that LabeledUtils can bind each label's text to a message key.
	 */
	private SimpleObjectProperty<ResourceBundle> resourceProperty;

	@Override
	public void initialize(URL url, ResourceBundle resources) {
		resourceProperty = new SimpleObjectProperty<>(resources);
		bindTextPropertiesOfLabels();

		deleteButton.setOnAction(event -> restartDeleteProcess());
		deleteService.setOnSucceeded(event -> handleDeleteSucceededAction());
		deleteService.progressProperty().addListener((observable, oldValue, newValue) -> {
			// Truncates to a whole percent, e.g. 0.427 shows "42 %"; indeterminate (-1) shows "0 %".
			deletePercent.setText((int) (Math.max(0, newValue.doubleValue()) * 100) + " %");
			// The bar receives the raw value, so -1 shows as an indeterminate bar while the label
			// shows 0 %.
			deleteProgressBar.setProgress(newValue.doubleValue());
		});
		deleteService.setOnFailed(event -> deleteProcessFailed());
		// The service restarts only when the flag is true; leaving the view does nothing here.
		subNavigationService.addViewListener(DeleteStorageView.class, currentView -> {
			if (currentView) {
				restartDeleteProcess();
			}
		});
	}

	private void bindTextPropertiesOfLabels() {
		LabeledUtils.bindTextPropertyOf(resourceProperty, deleteTitleLabel, KEY_DEVICE_NOT_EMPTY_TITLE);
		LabeledUtils.bindTextPropertyOf(resourceProperty, deleteLabel, KEY_PROCESS_DELETE_TEXT);
		LabeledUtils.bindTextPropertyOf(resourceProperty, deleteButton, KEY_DELETE);
		LabeledUtils.bindTextPropertyOf(resourceProperty, deleteMessageLabel, KEY_MESSAGE_DELETE_ERROR);
	}

	/**
	 * A JavaFX Service can start only from the READY state, so reset must come before start;
	 * without it a second run after success or failure would throw IllegalStateException.
	 */
	private void restartDeleteProcess() {
		deleteButton.setVisible(false);
		deleteMessageLabel.setVisible(false);
		deleteService.reset();
		startDeleteProcess();
	}

	private void startDeleteProcess() {
		// The device directory is read afresh on every start, so a retry uses whichever device is
		// selected at that moment.
		deleteService.setDrive(externalDeviceModel.deviceDirectoryProperty().get());
		deleteService.start();
	}

	private void deleteProcessFailed() {
		deleteButton.setVisible(true);
		deleteMessageLabel.setVisible(true);
	}

	/**
	 * Example: if the previous cached version property holds any non-null value, the user goes to
	 * the versions list; if it is null, to the download view.
	 */
	private void handleDeleteSucceededAction() {
		Class<? extends View> viewClass;
		if (Objects.nonNull(settingsModel.cachedProductPreviousVersionProperty().get())) {
			logger.info("navigation to product versions");
			viewClass = ProductVersionsView.class;
		} else {
			logger.info("navigation to update");
			viewClass = DownloadView.class;
		}
		subNavigationService.navigate(viewClass);
	}
}
