/*
 * Afterburner view that stores the given resource bundle in FXMLView's bundle field, so the view
 * loads with those resources.
 */
package com.bi.clientupdate;

import com.airhacks.afterburner.views.FXMLView;
import com.bi.downloadmanager.utils.View;

import java.util.ResourceBundle;

public class ClientUpdateView extends FXMLView implements View {

    public ClientUpdateView(final ResourceBundle resources) {
        this.bundle = resources;
    }
}
