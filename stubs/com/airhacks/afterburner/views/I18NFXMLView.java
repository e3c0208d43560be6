package com.airhacks.afterburner.views;

/**
 * Stand-in for the I18NFXMLView that the views extend and that afterburner.fx 1.7.0 does not ship.
 * It adds nothing to FXMLView: the subclasses set the inherited bundle field themselves before
 * afterburner loads the FXML on the first getView call.
 */
public abstract class I18NFXMLView extends FXMLView {

    public I18NFXMLView() {
        super();
    }
}
