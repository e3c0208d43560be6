package com.bi.downloadmanager.main;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * Main view dimensions as properties, starting at 0 until bound.
 */
public class MainSizeViewModel {

    /**
     * the current height of main view property
     */
    public DoubleProperty heightProperty = new SimpleDoubleProperty(0);


    /**
     * The current width of main view property
     */
    public DoubleProperty widthProperty = new SimpleDoubleProperty(0);
}
