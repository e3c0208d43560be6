/*
 * Runs work on the JavaFX application thread, directly when already on it and otherwise queued
 * with Platform.runLater.
 */
package com.bi.downloadmanager.utils;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;

public final class UI {

    /**
     * Returns a wrapping consumer. The thread check is made when the wrapper is called, not when
     * it is created.
     */
    public static <T> Consumer<T> callLater(Consumer<T> consumer) {
        return data -> {
            if (Platform.isFxApplicationThread()) {
                consumer.accept(data);
            } else {
                Platform.runLater(() -> consumer.accept(data));
            }
        };
    }

    /**
     * When called off the FX thread, the call is queued and this returns before the wrapped
     * consumer runs.
     */
    public static <T, U> BiConsumer<T, U> callLater(BiConsumer<T, U> biConsumer) {
        return (data, throwable) -> {
            if (Platform.isFxApplicationThread()) {
                biConsumer.accept(data, throwable);
            } else {
                Platform.runLater(() -> biConsumer.accept(data, throwable));
            }
        };
    }

    public static void callLater(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }
}
