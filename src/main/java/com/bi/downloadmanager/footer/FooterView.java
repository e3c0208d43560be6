package com.bi.downloadmanager.footer;

import com.airhacks.afterburner.views.FXMLView;

import java.util.ResourceBundle;

public class FooterView extends FXMLView {
  // constructor based dependency injection of ResourceBundle
  public FooterView(final ResourceBundle resourceBundle) {
    // Stores the bundle before any FXML loading so the view is localized with it.
    this.bundle = resourceBundle;
  }
}
