/*
 * FXML view for the update screen; DownloadPresenter listens for it becoming current. The
 * constructor stores the given bundle.
 */
package com.bi.downloadmanager.download;

import com.airhacks.afterburner.views.FXMLView;
import com.bi.downloadmanager.utils.View;

import java.util.ResourceBundle;

public class DownloadView extends FXMLView implements View {

    public DownloadView(final ResourceBundle resources) {
        super.bundle = resources;
    }

}
