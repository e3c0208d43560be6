/*
 * Holds the application's configuration, which is injected as raw strings, and hands it out
 * through getters. After injection, initialize parses the size and polling values into numbers,
 * reads the debug flag and creates the local application data folder. The debug flag also changes
 * the name that getName reports. isRelease is not cached: it is parsed on every getIsRelease call.
 * Callers must wait for initialize to finish before reading the numeric getters or
 * getApplicationFolder, because until then they return 0 or null.
 */
package com.bi.downloadmanager.configuration;

import com.bi.common.utils.SystemUtils;
import com.bi.downloadmanager.utils.Environment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javafx.scene.image.Image;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

/**
 * Store configuration used by the whole application and provide demanded path
 *
 */
public class ConfigurationModel {
	/**
	 * Fixed stylesheet name returned by getCSSFilename; unlike the other settings it is not
	 * injected.
	 */
	private static final String DLM_CSS_FILENAME = "DownloadManager.css";

	/**
	 * Each injected field keeps its raw text; only minSize*, the three polling intervals and
	 * isRelease are converted, the first five in initialize.
	 */
	@Inject
	String id;
	@Inject
	String name;
	@Inject
	String versionNumber;
	@Inject
	String versionLabel;
	@Inject
	String minSizeWidth;
	@Inject
	String minSizeHeight;
	@Inject
	String serverUrl;
	@Inject
	String copyrightURL;
	@Inject
	String copyrightEnURL;
	@Inject
	String legalURL;
	@Inject
	String legalEnURL;
	@Inject
	String devicePollingInterval;
	@Inject
	String connectionPollingInterval;
	@Inject
	String serverHealthCheckPollingInterval;
	@Inject
	String downloadDirectory;
	@Inject
	String contentType;
	@Inject
	String buildNumber;
	@Inject
	String exportURL;
	@Inject
	String privacyURL;
	@Inject
	String helpURL;
	@Inject
	String updateMarkerFile;
	@Inject
	String accountType;
	@Inject
	String fossURL;
	@Inject
	String isRelease;
	@Inject
	String settingsXMLFileName;
	@Inject
	String cachedProductFileName;

	/**
	 * Parsed copies of the injected strings, written only by initialize, so they read 0 or 0.0
	 * until it has run.
	 */
	private int devicePollingIntervalValue;
	private int connectionPollingIntervalValue;
	private int serverHealthCheckPollingIntervalValue;
	private double minWidth;
	private double minHeight;
	private boolean isDebugMode = false;
	/**
	 * Remains null if creating the folder throws in initialize; setApplicationFolder can replace
	 * it afterwards.
	 */
	private Path applicationPath;

	/**
	 * Builds six new Image objects on every call, ordered from the 256-pixel icon down to the
	 * 16-pixel one.
	 */
	public List<Image> getApplicationIcons() {
		return Arrays.asList(
				new Image("/assets/images/icons/m.mercedes-benz.de-256.png"),
				new Image("/assets/images/icons/m.mercedes-benz.de-128.png"),
				new Image("/assets/images/icons/m.mercedes-benz.de-114.png"),
				new Image("/assets/images/icons/m.mercedes-benz.de-48.png"),
				new Image("/assets/images/icons/m.mercedes-benz.de-32.png"),
				new Image("/assets/images/icons/m.mercedes-benz.de-16.png")
		);
	}

	/**
	 * Runs once injection is complete, so every string field is set by then. Parsing errors are
	 * not caught: Integer.parseInt throws NumberFormatException for null or non-numeric text, and
	 * Double.parseDouble throws NullPointerException for null. For example, minSizeWidth "800"
	 * becomes 800.0.
	 */
	@PostConstruct
	void initialize() {
		minHeight = Double.parseDouble(minSizeHeight);
		minWidth = Double.parseDouble(minSizeWidth);
		devicePollingIntervalValue = Integer.parseInt(devicePollingInterval);
		connectionPollingIntervalValue = Integer.parseInt(connectionPollingInterval);
		serverHealthCheckPollingIntervalValue = Integer.parseInt(serverHealthCheckPollingInterval);
		isDebugMode = Environment.isDebugMode();

		// An IOException is only printed, so startup continues and getApplicationFolder returns
		// null.
		try {
			applicationPath = prepareApplicationFolder(Paths.get(SystemUtils.getAppDataPath()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		// Example: with name "Manager" and debug mode on, the result is "Manager (DEBUG)".
		return name + (isDebug() ? " (DEBUG)" : "");
	}

	public String getVersionNumber() {
		return versionNumber;
	}

	public String getVersionLabel() {
		return versionLabel;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public double getMinWidth() {
		return minWidth;
	}

	public double getMinHeight() {
		return minHeight;
	}

	public int getDevicePollingIntervalValue() {
		return devicePollingIntervalValue;
	}

	public int getConnectionPollingIntervalValue() {
		return connectionPollingIntervalValue;
	}

	public String getCopyrightURL() {
		return copyrightURL;
	}

	public String getLegalURL() {
		return legalURL;
	}

	public String getCSSFilename() {
		return DLM_CSS_FILENAME;
	}

	public boolean isDebug() {
		return isDebugMode;
	}

	public String getContentType() {
		return contentType;
	}

	public String getBuildNumber() {
		return buildNumber;
	}

	public String getExportURL() {
		return exportURL;
	}

	public String getPrivacyLink() {
		return privacyURL;
	}

	public String getFossURL() {
		return fossURL;
	}

	public String getCopyrightEnURL() {
		return copyrightEnURL;
	}

	public String getLegalEnURL() {
		return legalEnURL;
	}

	public String getHelpAndSupportLink() {
		return helpURL;
	}

	public Path getApplicationFolder() {
		return applicationPath;
	}

	public void setApplicationFolder(Path applicationPath) {
		this.applicationPath = applicationPath;
	}

	/**
	 * Appends the injected id and then "Local Store" to the given base; for example, base /data
	 * with id "abc" gives /data/abc/Local Store. createDirectories also creates any missing
	 * parents. A folder that already exists is returned unchanged.
	 */
	Path prepareApplicationFolder(Path appFolder) throws IOException {
		Path appDataFolder = appFolder.resolve(getId()).resolve("Local Store");
		if (!Files.exists(appDataFolder)) {
			Files.createDirectories(appDataFolder);
		}
		return appDataFolder;
	}

	public String getDownloadFolder() {
		return downloadDirectory;
	}

	public String getUpdateMarkerFile() {
		return updateMarkerFile;
	}

	public int getServerHealthCheckPollingInterval() {
		return serverHealthCheckPollingIntervalValue;
	}

	public String getAccountType() {
		return accountType;
	}

	public boolean getIsRelease() {
		// Parsed on each call: only "true", in any letter case, gives true, while null or any
		// other text gives false.
		return Boolean.parseBoolean(isRelease);
	}

	public String getSettingsXMLFileName() {
		return settingsXMLFileName;
	}

	public void setSettingsXMLFileName(String settingsXMLFileName) {
		this.settingsXMLFileName = settingsXMLFileName;
	}

	public String getHealthCheckURL() {
		// Appends the fixed path to the server URL exactly as configured, so a server URL S gives
		// S/mc/rs/healthcheck.
		return getServerUrl() + "/mc/rs/healthcheck";
	}

	public String getCachedProductFileName() {
		return cachedProductFileName;
	}
}
