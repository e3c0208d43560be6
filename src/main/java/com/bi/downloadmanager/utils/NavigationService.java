/*
 * Switches between registered top-level JavaFX views and publishes the overlay dialog that should
 * be shown. Any change of currentViewProperty hides every registered view and shows the new one.
 * Each dialog method builds an OverlayDialogViewModel and sets it on the FX thread through
 * UI.callLater; closeDialog clears it by setting null. A navigation stack records history for
 * navigateBack. The lock flag is only stored and exposed: no navigate method here checks it.
 */
package com.bi.downloadmanager.utils;

import com.bi.overlaydialog.OverlayDialogButton;
import com.bi.overlaydialog.OverlayDialogViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Parent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NavigationService {

    private static final Logger logger = LogManager.getLogger(NavigationService.class);
    /**
     * Both navigationLockProperty and isNavigationLockedProperty return this same property.
     */
    private final SimpleBooleanProperty navigationLockProperty = new SimpleBooleanProperty(false);
    private final SimpleObjectProperty<View> currentViewProperty;
    /**
     * History of visited views. The same view is never pushed twice in a row.
     */
    private final Stack<View> navigationStack = new Stack<>();
    private final List<View> registeredViews = new ArrayList<>();
    /**
     * Holds the dialog currently shown, or null when there is none. Outside code gets only the
     * read-only view of it.
     */
    private final ReadOnlyObjectWrapper<OverlayDialogViewModel> readOnlyDialogViewModelProperty;

    public NavigationService() {
        currentViewProperty = new SimpleObjectProperty<>();
        readOnlyDialogViewModelProperty = new ReadOnlyObjectWrapper<>();
        // Registered in the constructor, so it runs before any listener added through
        // addViewListener.
        currentViewProperty().addListener((observable, oldValue, newValue) -> updateView(newValue));
    }

    public ReadOnlyObjectProperty<View> currentViewProperty() {
        return currentViewProperty;
    }

    public void registerView(View view) {
        registeredViews.add(view);
    }

    /**
     * Matches by exact class, so a subclass of viewClass does not match. An unknown class is only
     * logged and the current view stays as it is.
     */
    public void navigate(Class<? extends View> viewClass) {
        Optional<View> viewForClass = getViewForClass(viewClass);
        if (viewForClass.isPresent()) {
            View view = viewForClass.get();
            this.navigate(view);
        } else {
            logger.error("no view registered for class {}", viewClass);
        }
    }

    public void navigate(View view) {
        // Compares by identity. With stack [A], navigate(A) leaves the stack at [A]. Setting the
        // same value again does not fire change listeners, so visibility is not updated.
        if (navigationStack.isEmpty() || navigationStack.lastElement() != view) {
            navigationStack.push(view);
        }
        currentViewProperty.set(view);
    }

    public void lockNavigation() {
        navigationLockProperty.setValue(true);
    }

    public void unlockNavigation() {
        navigationLockProperty.setValue(false);
    }

    public ReadOnlyBooleanProperty navigationLockProperty() {
        return navigationLockProperty;
    }

    private Optional<View> getViewForClass(Class<? extends View> viewClass) {
        return registeredViews.stream().filter(view -> view.getClass().equals(viewClass)).findAny();
    }

    public ReadOnlyBooleanProperty isNavigationLockedProperty() {
        return navigationLockProperty;
    }

    public void closeDialog() {
        readOnlyDialogViewModelProperty.setValue(null);
    }

    /**
     * Needs at least two entries. From [A, B] it pops B and shows A. With a single entry, the pop
     * empties the stack and lastElement throws.
     */
    public void navigateBack() {
        navigationStack.pop();
        currentViewProperty.set(navigationStack.lastElement());
    }

    /**
     * Calls the handler with true when a view of this exact class becomes current, and with false
     * when it stops being current. The old-value check allows for the first navigation, which has
     * no previous view.
     */
    public void addViewListener(Class<? extends View> viewClass, NavigationUpdateListener eventHandler) {
        currentViewProperty.addListener((observable, oldValue, newValue) -> {
            if (newValue.getClass().equals(viewClass)) {
                eventHandler.update(true);
            }
            if (Objects.nonNull(oldValue) && oldValue.getClass().equals(viewClass)) {
                eventHandler.update(false);
            }
        });
    }

    /**
     * Passes message as literal text, with an empty string in the message-key slot. showError
     * passes a key instead.
     */
    public void showCombinedError(String titleKey, String message, String buttonKey, Runnable handler) {
        List<OverlayDialogButton> buttons = new ArrayList<>();
        buttons.add(new OverlayDialogButton(buttonKey, handler));
        OverlayDialogViewModel overlayDialogViewModel = new OverlayDialogViewModel(
            OverlayDialogViewModel.Type.ERROR, titleKey, "", message, buttons);
        // Setting the property on the FX thread lets bound UI update safely even when this is
        // called from a worker thread.
        UI.callLater(() -> readOnlyDialogViewModelProperty.set(overlayDialogViewModel));
    }

    public void showError(String titleKey, String messageKey, String buttonKey, Runnable handler) {
        List<OverlayDialogButton> buttons = new ArrayList<>();
        buttons.add(new OverlayDialogButton(buttonKey, handler));
        OverlayDialogViewModel overlayDialogViewModel = new OverlayDialogViewModel(
            OverlayDialogViewModel.Type.ERROR, titleKey, messageKey, buttons);
        UI.callLater(() -> readOnlyDialogViewModelProperty.set(overlayDialogViewModel));
    }

    public void showInfo(String titleKey, String messageKey, String buttonKey, Runnable handler) {
        List<OverlayDialogButton> buttons = new ArrayList<>();
        buttons.add(new OverlayDialogButton(buttonKey, handler));
        OverlayDialogViewModel overlayDialogViewModel = new OverlayDialogViewModel(
            OverlayDialogViewModel.Type.INFO, titleKey, messageKey, buttons);
        UI.callLater(() -> readOnlyDialogViewModelProperty.set(overlayDialogViewModel));
    }

    public void showInfoConfirmDialog(String titleKey, String messageKey, List<OverlayDialogButton> buttons) {
        showConfirmDialog(OverlayDialogViewModel.Type.INFO, titleKey, messageKey, buttons);
    }

    public void showErrorConfirmDialog(String titleKey, String messageKey, List<OverlayDialogButton> buttons) {
        showConfirmDialog(OverlayDialogViewModel.Type.ERROR, titleKey, messageKey, buttons);
    }

    private void showConfirmDialog(OverlayDialogViewModel.Type type, String titleKey, String messageKey, List<OverlayDialogButton> buttons) {
        OverlayDialogViewModel overlayDialogViewModel = new OverlayDialogViewModel(type, titleKey, messageKey, buttons);
        UI.callLater(() -> readOnlyDialogViewModelProperty.set(overlayDialogViewModel));
    }

    public void showErrorConfirmDialogWithMessage(String titleKey, String message, List<OverlayDialogButton> buttons) {
        showConfirmDialogWithMessage(OverlayDialogViewModel.Type.ERROR, titleKey, message, buttons);
    }

    private void showConfirmDialogWithMessage(OverlayDialogViewModel.Type type, String titleKey, String message, List<OverlayDialogButton> buttons) {
        OverlayDialogViewModel overlayDialogViewModel = new OverlayDialogViewModel(type, titleKey, "", message, buttons);
        UI.callLater(() -> readOnlyDialogViewModelProperty.set(overlayDialogViewModel));
    }

    /**
     * The title is set as literal text after construction, and the second argument is used as the
     * message key.
     */
    public void showInfoConfirmDialogWithTitle(String title, String messageKey, List<OverlayDialogButton> buttons) {
        OverlayDialogViewModel overlayDialogViewModel = new OverlayDialogViewModel(OverlayDialogViewModel.Type.INFO, messageKey, buttons);
        overlayDialogViewModel.setTitle(title);
        UI.callLater(() -> readOnlyDialogViewModelProperty.set(overlayDialogViewModel));
    }

    public ReadOnlyObjectProperty<OverlayDialogViewModel> dialogViewModelProperty() {
        return readOnlyDialogViewModelProperty.getReadOnlyProperty();
    }


    /**
     * Only registered views are hidden. A view passed to navigate without registration is still
     * shown, next to whatever else is visible.
     */
    private void updateView(View newView) {
        registeredViews.forEach(registeredView -> registeredView.getView().setVisible(false));
        Parent view = newView.getView();
        view.setVisible(true);
        logger.info("changing view to {}", view.getId());
    }
}
