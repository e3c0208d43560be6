/*
 * Builds the overlay dialog view from FXML, with either a given resource bundle or the bundle
 * named "resources" for a locale.
 */
package com.bi.overlaydialog;

import com.airhacks.afterburner.views.FXMLView;

import java.util.Locale;
import java.util.ResourceBundle;

public class OverlayDialogView extends FXMLView {

    public OverlayDialogView(final ResourceBundle bundle) {
        super();
        this.bundle = bundle;
    }

    public OverlayDialogView(final Locale locale) {
        this(ResourceBundle.getBundle("resources", locale));
    }
}
