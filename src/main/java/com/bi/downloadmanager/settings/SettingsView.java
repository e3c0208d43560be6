/*
 * FXML-backed settings view that stores the given resource bundle in the inherited bundle field.
 */
package com.bi.downloadmanager.settings;

import com.airhacks.afterburner.views.FXMLView;
import com.bi.downloadmanager.utils.View;

import java.util.ResourceBundle;

public class SettingsView extends FXMLView implements View {

  public SettingsView(ResourceBundle resourceBundle) {
    this.bundle = resourceBundle;
  }
}
