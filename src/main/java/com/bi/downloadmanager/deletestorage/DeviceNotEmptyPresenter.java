/*
 * Asks the user whether to delete entries on the selected device that are not allowed at its root.
 * When SubNavigationService makes this view current, it starts watching hasSelectedDevice and asks
 * ExternalDeviceService for the offending root paths asynchronously. If there are none, it goes
 * straight to DownloadView. Otherwise it lists them with directories first, then by name ignoring
 * case, each with an icon. Yes leads to DeleteStorageView, and No deselects the device and returns
 * to ExternalStoragesView. The device watcher is removed when the view stops being current, so
 * losing the device redirects only while this screen is showing.
 */
package com.bi.downloadmanager.deletestorage;

import com.bi.downloadmanager.download.DownloadView;
import com.bi.downloadmanager.externalstorages.ExternalStoragesView;
import com.bi.downloadmanager.system.ExternalDeviceModel;
import com.bi.downloadmanager.system.ExternalDeviceService;
import com.bi.downloadmanager.utils.SubNavigationService;
import com.bi.downloadmanager.utils.UI;
import com.bi.downloadmanager.utils.misc.ImageUtils;
import com.bi.downloadmanager.utils.misc.LabeledUtils;
import com.google.common.collect.Ordering;

import java.net.URL;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceNotEmptyPresenter implements Initializable {
	private static final Logger logger = LogManager.getLogger(DeviceNotEmptyPresenter.class);

	private static final String KEY_DEVICE_NOT_EMPTY_TITLE = "product.msg.sdcard_not_empty_title";
	private static final String KEY_DEVICE_NOT_EMPTY_TEXT = "product.msg.sdcard_not_empty_text";
	private static final String KEY_YES = "app.message.yes";
	private static final String KEY_NO = "app.message.no";

	@Inject
	ExternalDeviceService externalDeviceService;
	@Inject
	ExternalDeviceModel externalDeviceModel;
	@Inject
	SubNavigationService subNavigationService;

	@FXML
	Label notEmptyTitleLabel;
	@FXML
	Label notEmptyTextLabel;
	@FXML
	ListView<Path> filesListView;
	@FXML
	Button confirmYesButton;
	@FXML
	Button confirmNoButton;

	private SimpleObjectProperty<ResourceBundle> resourceProperty;

	@Override
	public void initialize(URL url, ResourceBundle resources) {
		resourceProperty = new SimpleObjectProperty<>(resources);
		bindTextPropertiesOfLabels();

		confirmYesButton.setOnAction(event -> clickConfirmYes());
		confirmNoButton.setOnAction(event -> clickConfirmNo());

		// Stored in one local so that the same listener instance can later be removed; a fresh
		// method reference each time would not be equal and removeListener would miss it.
		InvalidationListener checkSelectedDeviceHandler = this::checkSelectedDeviceHandler;
		subNavigationService.addViewListener(DeviceNotEmptyView.class, currentView -> {
			if (currentView) {
				externalDeviceModel.hasSelectedDeviceProperty().addListener(checkSelectedDeviceHandler);
				showDeviceFilesTree();
			} else {
				externalDeviceModel.hasSelectedDeviceProperty().removeListener(checkSelectedDeviceHandler);
			}
		});
	}

	private void bindTextPropertiesOfLabels() {
		LabeledUtils.bindTextPropertyOf(resourceProperty, notEmptyTitleLabel, KEY_DEVICE_NOT_EMPTY_TITLE);
		LabeledUtils.bindTextPropertyOf(resourceProperty, notEmptyTextLabel, KEY_DEVICE_NOT_EMPTY_TEXT);
		LabeledUtils.bindTextPropertyOf(resourceProperty, confirmYesButton, KEY_YES);
		LabeledUtils.bindTextPropertyOf(resourceProperty, confirmNoButton, KEY_NO);
	}

	/**
	 * The device directory is read when this runs, and the list is handled in the callback wrapped
	 * by UI.callLater once the service's future completes.
	 */
	public void showDeviceFilesTree() {
		externalDeviceService.getNotAllowedRootFiles(externalDeviceModel.deviceDirectoryProperty().get())
				.thenAccept(UI.callLater(rootPaths -> {
					ObservableList<Path> filteredRootList = FXCollections.observableList(rootPaths);
					// An empty result means nothing blocks the update, so the question is skipped
					// entirely.
					if (filteredRootList.size() > 0) {
						initialDeviceFilesTree(filteredRootList);
					} else {
						// No illegal files inside selected device => continue to update view
						navigateToUpdateView();
					}
				}));
	}

	private void initialDeviceFilesTree(ObservableList<Path> filteredList) {
		try {
			// Sorts by kind first and breaks ties by name. Example: "docs" (a directory), "B.txt"
			// and "a.bin" end up as docs, a.bin, B.txt.
			FXCollections.sort(filteredList, Ordering.from(new FileTypeComparator()).compound(new FileNameComparator()));

			filesListView.setItems(filteredList);
			// A new AttachmentListCell is created per cell that the ListView needs, and those
			// cells are reused as the user scrolls.
			filesListView.setCellFactory(new Callback<ListView<Path>, ListCell<Path>>() {
				@Override
				public ListCell<Path> call(ListView<Path> list) {
					return new AttachmentListCell();
				}
			});
		} catch (Exception e) {
			logger.error("show storage files tree", e);
		}
	}

	/**
	 * Reacts to invalidation by rereading the current value, so it only navigates away once no
	 * device is selected. The navigation is posted with Platform.runLater rather than done inside
	 * the listener call.
	 */
	private void checkSelectedDeviceHandler(Observable change) {
		logger.debug("selected device exists? {}", externalDeviceModel.hasSelectedDeviceProperty().get());
		if (!externalDeviceModel.hasSelectedDeviceProperty().get()) {
			logger.debug("Cancel delete and change to ExternalStoragesView");
			Platform.runLater(() -> subNavigationService.navigate(ExternalStoragesView.class));
		}
	}

	private void navigateToUpdateView() {
		subNavigationService.navigate(DownloadView.class);
	}

	private void navigateToExternalStoragesView() {
		subNavigationService.navigate(ExternalStoragesView.class);
	}

	private void navigateToDeleteStorageView() {
		subNavigationService.navigate(DeleteStorageView.class);
	}

	private void clickConfirmYes() {
		navigateToDeleteStorageView();
	}

	/**
	 * Navigation is unlocked before the device is deselected and the view changes. If removing the
	 * device clears hasSelectedDevice while the handler is still attached,
	 * checkSelectedDeviceHandler also queues navigation to the same storages view.
	 */
	private void clickConfirmNo() {
		subNavigationService.unlockNavigation();
		externalDeviceService.removeSelectedDevice();
		navigateToExternalStoragesView();
	}

	/**
	 * Puts directories before files; two directories or two files compare equal and are left to
	 * FileNameComparator. The check hits the disk on every comparison, and a path that no longer
	 * exists counts as a non-directory.
	 */
	private static class FileTypeComparator implements Comparator<Path> {
		@Override
		public int compare(Path file1, Path file2) {
			if (file1.toFile().isDirectory() && !file2.toFile().isDirectory()) {
				return -1;
			} else if (file1.toFile().isDirectory() == file2.toFile().isDirectory()) {
				return 0;
			} else {
				return 1;
			}
		}
	}

	/**
	 * Compares only the last name element, ignoring case, e.g. "a.bin" sorts before "B.txt".
	 */
	private static class FileNameComparator implements Comparator<Path> {
		@Override
		public int compare(Path file1, Path file2) {
			return String.CASE_INSENSITIVE_ORDER.compare(file1.toFile().getName(), file2.toFile().getName());
		}
	}

	/**
	 * Because cells are reused, an empty cell must clear both the graphic and the text; otherwise
	 * it would keep showing an earlier entry. A filled cell shows the icon from ImageUtils and
	 * only the file name, not the full path.
	 */
	private static class AttachmentListCell extends ListCell<Path> {
		@Override
		public void updateItem(Path item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setGraphic(null);
				setText(null);
			} else {
				Image fxImage = ImageUtils.getFileIcon(item);
				ImageView imageView = new ImageView(fxImage);
				setGraphic(imageView);

				setText(item.getFileName().toString());
			}
		}
	}
}
