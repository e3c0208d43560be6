/*
 * Decides whether the installed client is current by fetching an XML descriptor from the
 * configured server, picking the highest newVersion among its entry elements, and comparing it
 * with the locally configured version number. hasLatestVersion drives the flow: it reads the
 * ConfigurationModel from DI, calls readNewestVersion, then compareVersions. Any exception while
 * fetching or parsing, and a descriptor naming no version, ends up as a
 * ServerNotAvailableException.
 */
package com.bi.common.clientupdate;

import com.bi.common.utils.DI;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.system.Gateway;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Used under the installer runtime: compares the configured version number with the newest
 * version of the install4j-style descriptor at serverUrl + "/updates.xml", i.e.
 * {@code <updateDescriptor><entry newVersion="1.2.3"/></updateDescriptor>}.
 */
public class Install4JClientUpdateCheck implements ClientUpdateCheckProvider {

    private static final Logger logger = LogManager.getLogger(Install4JClientUpdateCheck.class);
    private static final String UPDATES_PATH = "/updates.xml";
    /**
     * Applied separately to the connect and the read wait, so an unreachable server delays the
     * check by a bounded time instead of hanging.
     */
    private static final int TIMEOUT_MILLIS = 3000;

    @Override
    public boolean hasLatestVersion() throws ServerNotAvailableException {
        final ConfigurationModel configuration = DI.getInstance(ConfigurationModel.class);
        final String localVersion = configuration.getVersionNumber();
        final String newestVersion = readNewestVersion(configuration.getServerUrl() + UPDATES_PATH);
        logger.debug("client version {}, newest version on server {}", localVersion, newestVersion);
        // Uses >= 0 so a local version newer than the server's (e.g. 2.1 against 2.0) also counts
        // as latest.
        return compareVersions(localVersion, newestVersion) >= 0;
    }

    private String readNewestVersion(final String descriptorUrl) throws ServerNotAvailableException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) DI.getInstance(Gateway.class).openConnection(new URL(descriptorUrl));
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getResponseCode sends the request; any status other than 200, such as 204 or 404, is
            // reported as the server not being available.
            final int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ServerNotAvailableException("update descriptor " + descriptorUrl + " answered " + status, null);
            }
            final Document document;
            try (InputStream in = connection.getInputStream()) {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
            String newest = null;
            final NodeList entries = document.getElementsByTagName("entry");
            for (int i = 0; i < entries.getLength(); i++) {
                final String version = ((Element) entries.item(i)).getAttribute("newVersion");
                // An empty attribute is skipped, and getAttribute returns an empty string when the
                // attribute is absent. The highest version wins whatever the entry order, e.g.
                // entries 1.9 and 1.10 give 1.10.
                if (!version.isEmpty() && (newest == null || compareVersions(version, newest) > 0)) {
                    newest = version;
                }
            }
            if (newest == null) {
                throw new ServerNotAvailableException("update descriptor " + descriptorUrl + " names no version", null);
            }
            return newest;
        } catch (final ServerNotAvailableException e) {
            throw e;
        } catch (final Exception e) {
            throw new ServerNotAvailableException("unable to read update descriptor " + descriptorUrl, e);
        } finally {
            // Runs on success and failure alike, so the connection is released on every path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Compares part by part after splitting on '.', each part by its leading digits (missing or
     * non-numeric parts count as 0), so "1.10" is newer than "1.9" and "1.2" equals "1.2.0".
     */
    static int compareVersions(final String first, final String second) {
        // A null version becomes an empty array, so it compares equal to "0" and to "", since
        // "".split gives one empty part that counts as 0.
        final String[] a = first == null ? new String[0] : first.trim().split("\\.");
        final String[] b = second == null ? new String[0] : second.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // For "1.10" against "1.9", part 0 gives 1 against 1, then part 1 gives 10 against 9,
            // so the result is positive.
            final int result = Long.compare(leadingNumber(a, i), leadingNumber(b, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static long leadingNumber(final String[] parts, final int index) {
        if (index >= parts.length) {
            return 0;
        }
        final String part = parts[index].trim();
        int end = 0;
        // Stopping at 18 digits keeps parseLong within the long range. "3rc1" gives 3, and "rc"
        // gives 0.
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
