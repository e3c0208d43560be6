/*
 * Fills the debug table with name/value rows. buildNumber and accountType always come first; after
 * them come all installer variables, but only when the installer runtime reports itself available.
 * The columns read each row through Pair's key and value.
 */
package com.bi.downloadmanager.debug.variables;

import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.utils.Environment;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Pair;

import javax.inject.Inject;

public class DebugVariablesPresenter implements Initializable {
	@FXML
	public TableView debugValueTable;
	@FXML
	public TableColumn nameColumn;
	@FXML
	public TableColumn valueColumn;
	@Inject
	private ConfigurationModel configurationModel;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		ObservableList<Pair<String, Object>> debugValues = FXCollections.observableArrayList();

		debugValues.add(new Pair<>("buildNumber", configurationModel.getBuildNumber()));
		debugValues.add(new Pair<>("accountType", configurationModel.getAccountType()));

		// Without the installer runtime the table holds only the two configuration rows.
		if (Environment.isInstallerRuntimeAvailable()) {
			Environment.getInstallerVars().entrySet().stream().forEach(stringObjectEntry -> {
				debugValues.add(new Pair<>(stringObjectEntry.getKey(), stringObjectEntry.getValue()));
			});
		}

		// PropertyValueFactory looks up getKey and getValue on each Pair, so these strings must
		// match those getter names.
		nameColumn.setCellValueFactory(new PropertyValueFactory<>("key"));
		valueColumn.setCellValueFactory(new PropertyValueFactory<>("value"));
		debugValueTable.setItems(debugValues);
	}
}
