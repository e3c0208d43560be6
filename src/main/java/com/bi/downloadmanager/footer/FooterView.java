package com.bi.downloadmanager.footer;

import com.airhacks.afterburner.views.I18NFXMLView;

import java.util.ResourceBundle;

public class FooterView extends I18NFXMLView {
  // constructor based dependency injection of ResourceBundle
  public FooterView(final ResourceBundle resourceBundle) {
    // Stores the bundle before any FXML loading so the view is localized with it.
    this.bundle = resourceBundle;
  }
}
