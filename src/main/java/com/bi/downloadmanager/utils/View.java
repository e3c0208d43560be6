/*
 * A UI unit that supplies its root JavaFX node, either directly or through a callback.
 */
package com.bi.downloadmanager.utils;

import java.util.function.Consumer;

import javafx.scene.Parent;

public interface View {

    Parent getView();

    void getViewAsync(Consumer<Parent> consumer);
}
