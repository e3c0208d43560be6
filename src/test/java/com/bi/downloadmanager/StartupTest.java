/*
 * Starts the whole program for each test through AppStartHarness, against the test server or an
 * unreachable one, and checks both what the window shows and what the server sees. Server
 * behaviour is set before start by writing files into data after copyData(): client-version.txt,
 * login-refused.txt or an extra product. System properties such as the launcher id and the debug
 * switch are also set before startProgram. Checks that read JavaFX state run inside onFx, and
 * asynchronous steps are waited for with await.
 */
package com.bi.downloadmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bi.clientupdate.ClientUpdateView;
import com.bi.common.clientupdate.ClientUpdateCheckProvider;
import com.bi.common.clientupdate.ServerNotAvailableException;
import com.bi.downloadmanager.download.ComandDataUpdateService;
import com.bi.downloadmanager.login.LoginView;
import com.bi.downloadmanager.products.ProductsView;
import com.bi.downloadmanager.system.Gateway;
import com.bi.downloadmanager.system.SessionModel;
import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.stage.WindowEvent;

import io.swagger.client.model.DownloadFile;
import io.swagger.client.model.Product;

import org.junit.jupiter.api.Test;

/**
 * Start and stop, the client-update gate, the automatic login, sorting the
 * products, debug mode.
 */
class StartupTest extends AppStartHarness {

    @Test
    void startShowsTheWindowAndClosingItEndsTheServerSession() throws Exception {
        startServer();
        startProgram();

        onFx(() -> {
            assertTrue(stage.isShowing());
            final BorderPane main = find(stage.getScene().getRoot(), "main");
            assertTrue(find(main, "headerAnchorPane").isVisible());
            assertTrue(find(main, "footerAnchorPane").isVisible());
            assertInstanceOf(LoginView.class, currentView());
            assertTrue(currentView().getView().isVisible());
            return null;
        });

        final SessionModel session = get(SessionModel.class);
        // The automatic login has to finish before the session can be checked at the server.
        await("login", session::hasSession);
        final String sessionId = session.getCurrentSession();
        // A products request with this session answers 200, so the server accepts the session
        // while the window is open.
        assertEquals(200, productsStatus(sessionId));

        onFx(() -> {
            // Fires the same close request as the window's close button.
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
        // The same session now gets 401, so closing the window ended it at the server.
        assertEquals(401, productsStatus(sessionId));
        stopProgram();
    }

    @Test
    void aNewerClientOnTheServerOpensTheClientUpdateScreen() throws Exception {
        System.setProperty("install4j.launcherId", "test");
        copyData();
        // The server now reports version 1.1.0 as the latest client.
        Files.writeString(data.resolve("client-version.txt"), "1.1.0");
        startServer();
        startProgram();

        // once the server counts as online, an up-to-date client logs in within this time
        await("server online", () -> get(Gateway.class).isServerOnlineProperty().get());
        Thread.sleep(2000);
        onFx(() -> {
            assertInstanceOf(ClientUpdateView.class, currentView());
            assertTrue(currentView().getView().isVisible());
            // No current session shows that the login never ran once the update screen took over.
            assertNull(get(SessionModel.class).getCurrentSession());
            return null;
        });
    }

    @Test
    void withoutTheUpdateServerTheClientUpdateCheckFailsAndLoginComesFirst() throws Exception {
        System.setProperty("install4j.launcherId", "test");
        useUnreachableServer();
        startProgram();

        onFx(() -> {
            assertInstanceOf(LoginView.class, currentView());
            return null;
        });
        // With no server, hasLatestVersion throws rather than returning a result, yet the program
        // still opens the login screen.
        assertThrows(ServerNotAvailableException.class, () -> get(ClientUpdateCheckProvider.class).hasLatestVersion());
    }

    @Test
    void automaticLoginOpensTheProductsScreenWithTheServersSession() throws Exception {
        startServer();
        startProgram();

        await("products screen", () -> currentView() instanceof ProductsView);
        final String sessionId = get(SessionModel.class).getCurrentSession();
        assertEquals(200, productsStatus(sessionId));
    }

    @Test
    void aRefusedLoginShowsTheErrorTextAndStaysOnTheLoginScreen() throws Exception {
        copyData();
        // The server refuses the login with this text; the label below shows the program's own
        // message instead of it.
        Files.writeString(data.resolve("login-refused.txt"), "account locked");
        startServer();
        startProgram();

        final Label errorLabel = onFx(() -> find(currentView().getView(), "errorMessageLabel"));
        // The label becomes visible with text only after the refused login comes back, so the test
        // waits for both.
        await("login error", () -> errorLabel.isVisible() && !errorLabel.getText().isEmpty());
        onFx(() -> {
            assertEquals("The server is currently not available. Please try again later.", errorLabel.getText());
            assertInstanceOf(LoginView.class, currentView());
            assertNull(get(SessionModel.class).getCurrentSession());
            return null;
        });
    }

    @Test
    void aLoginWhoseConnectionDropsShowsTheNotOnlineText() throws Exception {
        startServer();
        // the health check answers, the login's connection is closed without an answer
        server.createContext("/navis/xmluser/login", HttpExchange::close);
        startProgram();

        final Label errorLabel = onFx(() -> find(currentView().getView(), "errorMessageLabel"));
        await("login error", () -> errorLabel.isVisible() && !errorLabel.getText().isEmpty());
        // A dropped connection gives a different message from the refusal in the previous test.
        assertEquals("The server cannot be reached. Please check your internet connection.", onFx(errorLabel::getText));
    }

    @Test
    void productsWithoutVersionOrDateSortByVersionAndByDate() throws Exception {
        // A third product with only id, ntg and market, so it has neither a version nor a date.
        final Path product = Files.createDirectories(copyData().resolve("products").resolve("A2139069700"));
        Files.writeString(product.resolve("product.properties"), "id=A2139069700\nntg=NTG4\nmarket=ECE\n");
        startServer();
        startProgram();

        await("products screen", () -> currentView() instanceof ProductsView);
        final TableView<Product> table = onFx(() -> find(currentView().getView(), "productsTableView"));
        // Three rows: the two products from stubs/data plus the one written above.
        await("product list", () -> table.getItems().size() == 3);
        for (String header : List.of("Version", "Available since")) {
            // In both columns, descending puts ...600 before ...500, and ...700, which has neither
            // value, comes last.
            assertEquals(List.of("A2139069600", "A2139069500", "A2139069700"), onFx(() -> {
                final TableColumn<Product, ?> column = table.getColumns().stream()
                        .filter(c -> header.equals(c.getText())).findFirst().orElseThrow();
                // first by part number, ascending: ...500, ...600, ...700
                table.getSortOrder().setAll(table.getColumns().get(0));
                // The sort type is set before the column becomes the only sort key, so the resort
                // uses descending order.
                column.setSortType(TableColumn.SortType.DESCENDING);
                table.getSortOrder().setAll(column);
                return table.getItems().stream().map(Product::getId).collect(Collectors.toList());
            }), header);
        }
    }

    @Test
    void debugModeTakesLoginProductsAndFileListFromTheBundledMockFiles() throws Exception {
        // Debug mode takes the session and the product and file lists from the bundled mock files
        // instead of the server.
        System.setProperty("debug", "true");
        startServer();
        startProgram();

        await("products screen", () -> currentView() instanceof ProductsView);
        final String sessionId = get(SessionModel.class).getCurrentSession();
        assertEquals("MOCK-SESSION-1", sessionId);
        // The mock session is unknown to the server, so a real products request with it gets 401.
        assertEquals(401, productsStatus(sessionId));

        final TableView<Product> table = onFx(() -> find(currentView().getView(), "productsTableView"));
        await("product list", () -> !table.getItems().isEmpty());
        assertEquals(List.of("A2139069500", "A2139069600"),
                onFx(() -> table.getItems().stream().map(Product::getId).collect(Collectors.toList())));

        // This id is not among the products listed above, yet a file list still comes back from
        // the mock files.
        final List<String> files = get(ComandDataUpdateService.class).getFileListForDownload("A2229061200")
                .get(10, TimeUnit.SECONDS).getDownloadFiles().getFiles().stream()
                .map(DownloadFile::getFileName).sorted().collect(Collectors.toList());
        // The names are sorted first, so the order inside the mock file does not matter.
        assertEquals(List.of("navigation.dat", "release-notes.txt", "voice_de.dat"), files);
    }
}
