/*
 * FXML-backed login view that takes its texts from the resource bundle passed in.
 */
package com.bi.downloadmanager.login;

import com.airhacks.afterburner.views.FXMLView;
import com.bi.downloadmanager.utils.View;

import java.util.ResourceBundle;

public class LoginView extends FXMLView implements View {

    public LoginView(ResourceBundle resource) {
        this.bundle = resource;
    }

}
