package com.bi.downloadmanager.utils;

/**
 * Called with true when a watched view becomes current and false when it stops being current.
 */
@FunctionalInterface
public interface NavigationUpdateListener {
    void update(boolean selected);
}
