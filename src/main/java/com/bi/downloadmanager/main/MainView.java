/*
 * Main FXML view whose bundle, named resources, is loaded for the default locale or for a given
 * locale.
 */
package com.bi.downloadmanager.main;

import com.airhacks.afterburner.views.FXMLView;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The main FXML view
 *
 */
public class MainView extends FXMLView {



    public MainView() {
        super();

        this.bundle = ResourceBundle.getBundle("resources");
    }

    public MainView(Locale locale) {
        this.bundle = ResourceBundle.getBundle("resources",  locale);
    }


}
