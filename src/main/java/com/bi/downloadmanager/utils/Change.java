/*
 * Helpers for JavaFX change listeners that pass on only non-null values.
 */
package com.bi.downloadmanager.utils;

import java.util.Objects;
import java.util.function.Consumer;

import javafx.beans.binding.ObjectExpression;
import javafx.beans.value.ChangeListener;

public class Change {

    private Change() {
    }

    public static <T> ChangeListener<T> ignoreNull(Consumer<T> consumer) {
        return (observable, oldValue, newValue) -> {
            if (Objects.nonNull(newValue)) {
                consumer.accept(newValue);
            }
        };
    }

    /**
     * Passes a value that is already set to the consumer at once, then listens for later values.
     * Any later change to null is ignored.
     */
    public static <T> void bindValue(ObjectExpression<T> objectProperty, Consumer<T> consumer) {
        if (objectProperty.isNotNull().get()) {
            consumer.accept(objectProperty.get());
        }
        objectProperty.addListener(ignoreNull(consumer));
    }
}
