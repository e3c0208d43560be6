/*
 * Opens a URL through JavaFX HostServices. setHostServices must be called before
 * openLinkInBrowser.
 */
package com.bi.downloadmanager.utils;

import javafx.application.HostServices;

public class ExternalLinkService {
    private HostServices hostServices;

    public void openLinkInBrowser(String url) {
        hostServices.showDocument(url);
    }

    public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
    }
}
