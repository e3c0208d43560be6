/*
 * Drives the overlay dialog. It stays hidden until the navigation service's dialog view model
 * changes, then fills in the icon, title, message and buttons from the new OverlayDialogViewModel,
 * or hides the overlay when the value becomes null. Title and message come from literal text, or
 * from the resource bundle given to initialize when that text is null or empty. Clicking a button
 * hands its handler to UI.callLater, clears the buttons and asks the navigation service to close
 * the dialog.
 */
package com.bi.overlaydialog;

import com.bi.downloadmanager.utils.NavigationService;
import com.bi.downloadmanager.utils.UI;

import java.net.URL;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

public class OverlayDialogPresenter implements Initializable {

    @FXML Pane overlay;
    @FXML VBox dialogBox;
    @FXML Label dialogText;
    @FXML Label dialogTitle;
    @FXML ImageView dialogIcon;
    @FXML HBox dialogButtons;

    @Inject NavigationService navigationService;

    @Override public void initialize(URL location, ResourceBundle resources) {
        // Holds the bundle so the listener can resolve keys each time a dialog opens.
        SimpleObjectProperty<ResourceBundle> resourceProperty = new SimpleObjectProperty(resources);

        // when initialized, the overlay must not be visible
        overlay.setVisible(false);

        navigationService.dialogViewModelProperty()
                .addListener((observable, oldValue, newValue) -> {
                    // when a dialog will be opened, set the overlay to visible
                    boolean isNotNull = Objects.nonNull(newValue);
                    overlay.setVisible(isNotNull);

                    if (isNotNull) {
                        // set the title and text style and the icon
                        String cssClass = "blue-14", image = "/assets/images/ic44-hint-dsb_blue.png";

                        // Only ERROR switches to the red icon and style; INFO keeps the blue
                        // defaults set above.
                        if (newValue.getType().equals(OverlayDialogViewModel.Type.ERROR)) {
                            image = "/assets/images/ic102-warning-k2_red.png";
                            cssClass = "red-14";
                        }

                        dialogIcon.setImage(new Image(getClass().getResource(image).toExternalForm()));

                        // set the title and the message
                        String title = Optional.ofNullable(newValue.getTitle()).orElse("");
                        // A non-empty literal title wins; otherwise the title key is looked up in
                        // the bundle.
                        if (!title.isEmpty()) {
                            dialogTitle.setText(title);
                        } else {
                            dialogTitle.setText(resourceProperty.get().getString(newValue.getTitleKey()));
                        }
                        // Removing both color classes first keeps the label from piling up styles
                        // left by earlier dialogs.
                        dialogTitle.getStyleClass().removeAll("blue-14", "red-14");
                        dialogTitle.getStyleClass().add(cssClass);

                        String message = Optional.ofNullable(newValue.getMessage()).orElse("");
                        if (!message.isEmpty()) {
                            dialogText.setText(newValue.getMessage());
                        } else {
                            dialogText.setText(resourceProperty.get().getString(newValue.getMessageKey()));
                        }

                        // add the dialog buttons
                        dialogButtons.getChildren().clear();

                        // Rebuilt from scratch for every dialog after the clear above; each
                        // button's text is treated as a bundle key, not shown literally.
                        newValue.getButtons().forEach(overlayDialogButton -> {
                            Button button = new Button(resourceProperty.get().getString(overlayDialogButton.getText()));
                            button.getStyleClass().add("blue-button");
                            button.setOnMouseClicked(event -> callHandlerAndCloseDialog(overlayDialogButton.getHandler()));
                            dialogButtons.getChildren().add(button);
                        });
                    }
                });
    }

    /**
     * A null handler only closes the dialog; otherwise the handler is handed to UI.callLater
     * rather than run inline.
     */
    private void callHandlerAndCloseDialog(Runnable handler) {
        if (Objects.nonNull(handler))
            UI.callLater(handler);

        // cleanup dialog
        dialogButtons.getChildren().clear();
        navigationService.closeDialog();
    }
}
