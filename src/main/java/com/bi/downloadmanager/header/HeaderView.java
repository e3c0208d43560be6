package com.bi.downloadmanager.header;

import com.airhacks.afterburner.views.FXMLView;

import java.util.ResourceBundle;

public class HeaderView extends FXMLView {
  // constructor based dependency injection of ResourceBundle
  public HeaderView(final ResourceBundle resourceBundle) {
    // Stores the bundle before any FXML loading so the view is localized with it.
    this.bundle = resourceBundle;
  }
}
