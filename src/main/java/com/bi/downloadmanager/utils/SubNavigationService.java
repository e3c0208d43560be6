/*
 * A smaller copy of the navigation logic for sub views. It keeps its own registered views, current
 * view, history stack and lock flag. Setting the current view hides every registered view and
 * shows the new one. History is pushed on each navigate, but this class has no back navigation and
 * no dialogs.
 */
package com.bi.downloadmanager.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Parent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SubNavigationService {

    private static final Logger logger = LogManager.getLogger(SubNavigationService.class);
    private final SimpleBooleanProperty navigationLockProperty = new SimpleBooleanProperty(false);
    private final SimpleObjectProperty<View> currentViewProperty;
    private final List<View> registeredViews = new ArrayList<>();
    private final Stack<View> navigationStack;

    public SubNavigationService() {
        currentViewProperty = new SimpleObjectProperty<>();
        navigationStack = new Stack<>();

        currentViewProperty().addListener((observable, oldValue, newValue) -> updateView(newValue));
    }

    public ReadOnlyObjectProperty<View> currentViewProperty() {
        return currentViewProperty;
    }

    public void registerView(View view) {
        registeredViews.add(view);
    }

    /**
     * Looks up the view by exact class. An unregistered class is only logged, and nothing changes.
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
        // Compares by identity. Navigating to the view already on top neither pushes it again nor
        // fires listeners.
        if (navigationStack.isEmpty() || navigationStack.lastElement() != view) {
            navigationStack.push(view);
        }
        currentViewProperty.set(view);
    }

    private void updateView(View newView) {
        registeredViews.forEach(registeredView -> registeredView.getView().setVisible(false));
        Parent view = newView.getView();
        view.setVisible(true);
        logger.info("changing sub view to {}", view.getId());
    }

    private Optional<View> getViewForClass(Class<? extends View> viewClass) {
        return registeredViews.stream().filter(view -> view.getClass().equals(viewClass)).findAny();
    }


    /**
     * Reports true when a view of this class becomes current and false when it is left. oldValue
     * is null on the first navigation.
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
     * Only sets the flag. navigate in this class does not check it.
     */
    public void lockNavigation() {
        navigationLockProperty.setValue(true);
    }

    public void unlockNavigation() {
        navigationLockProperty.setValue(false);
    }

    public ReadOnlyBooleanProperty navigationLockProperty() {
        return navigationLockProperty;
    }
}
