/*
 * Starts the program against an unreachable server, with a recording ExternalLinkService put into
 * the injector before start. It clicks the help button, the footer links and the debug view's
 * app-folder button, then compares the URLs the program handed over. The recorder replaces the
 * browser, so each assertion checks the exact list of strings in click order. The debug view test
 * also shows that a plain click on the version label leaves the view hidden, and that only the
 * modified click opens it.
 */
package com.bi.downloadmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bi.common.utils.DI;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.utils.ExternalLinkService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.util.Pair;

import org.junit.jupiter.api.Test;

/**
 * Help and legal links, the debug view.
 */
class LinksAndDebugViewTest extends AppStartHarness {

    /** Takes the links the program hands to the host's browser. */
    static class OpenedLinks extends ExternalLinkService {
        /**
         * Keeps the URLs in call order; the assertions compare the whole list, so an extra or a
         * missing opening fails the test.
         */
        final List<String> opened = new ArrayList<>();

        @Override
        public void openLinkInBrowser(String url) {
            // Records the URL instead of launching anything, so no browser starts during the test.
            opened.add(url);
        }
    }

    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty list.
     */
    private final OpenedLinks links = new OpenedLinks();

    @Override
    protected void beforeStart() {
        // Must run before the program starts, so that the views receive this recorder and not the
        // default service.
        DI.configureInstanceForClass(links, ExternalLinkService.class);
    }

    @Test
    void helpAndFooterLinksOpenTheConfiguredUrls() throws Exception {
        // The expected URLs show {0} filled with the server URL and {1} with the language, e.g.
        // "{0}/help/{1}" becomes serverUrl + "/help/en".
        setProperty("helpURL", "{0}/help/{1}");
        setProperty("copyrightEnURL", "http://provider.test/en");
        setProperty("legalEnURL", "http://legal.test/en");
        setProperty("privacyURL", "{0}/privacy/{1}");
        setProperty("exportURL", "{0}/export/{1}");
        setProperty("fossURL", "http://foss.test");
        useUnreachableServer();
        startProgram();

        onFx(() -> {
            final Parent root = stage.getScene().getRoot();
            click(find(root, "supportButton"));
            final Parent footer = find(root, "footerAnchorPane");
            // The click order fixes the list order in the assertion below: help first, then these
            // five footer links in this sequence.
            for (String link : List.of("providerLink", "legalLink", "privacyLink", "exportLink", "fossLink")) {
                click(find(footer, link));
            }
            return null;
        });
        // Six entries, the help link plus the five footer links; the URLs without placeholders
        // come back unchanged.
        assertEquals(List.of(serverUrl + "/help/en", "http://provider.test/en", "http://legal.test/en",
                serverUrl + "/privacy/en", serverUrl + "/export/en", "http://foss.test"), links.opened);
    }

    @Test
    void controlClickOnTheVersionOpensTheDebugViewWithBuildAndInstallerValues() throws Exception {
        System.setProperty("install4j.launcherId", "launcher-7");
        useUnreachableServer();
        startProgram();

        onFx(() -> {
            final StackPane root = (StackPane) stage.getScene().getRoot();
            // The debug view is taken as the last child of the root StackPane, the topmost layer.
            final Parent debug = (Parent) root.getChildren().get(root.getChildren().size() - 1);
            final Parent footer = find(root, "footerAnchorPane");
            assertFalse(debug.isVisible());
            click(find(footer, "versionLabel"));
            assertFalse(debug.isVisible());
            // The trailing true makes this click a modified one, unlike the plain click above;
            // only this click opens the view.
            mouse(find(footer, "versionLabel"), MouseEvent.MOUSE_CLICKED, true);
            assertTrue(debug.isVisible());

            final TableView<Pair<String, Object>> table = find(debug, "debugValueTable");
            // toMap throws on a duplicate key, so a table that lists the same key twice also fails
            // here.
            final Map<String, Object> values = table.getItems().stream()
                    .collect(Collectors.toMap(Pair::getKey, Pair::getValue));
            assertEquals("1", values.get("buildNumber"));
            assertEquals("customer", values.get("accountType"));
            assertEquals("launcher-7", values.get("launcherId"));

            click(find(debug, "openAppDir"));
            // The app-folder button goes through the same link service, with the application
            // folder's path as the link.
            assertEquals(List.of(get(ConfigurationModel.class).getApplicationFolder().toString()), links.opened);
            click(find(debug, "closeButton"));
            assertFalse(debug.isVisible());
            return null;
        });
    }
}
