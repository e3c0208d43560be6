/*
 * Tests SystemPresenter on a SystemView built directly on the FX thread without starting the
 * program, reading its controls and the shared SettingsModel. The input test edits the text fields
 * and checks that the model only takes valid values, while the label styles and message report
 * errors. The detection tests install a fixed default ProxySelector, press the update button and
 * await the filled-in fields or the no-proxy message. The previous selector is saved before each
 * test and restored after it.
 */
package com.bi.downloadmanager.settings.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bi.downloadmanager.AppStartHarness;
import com.bi.downloadmanager.settings.SettingsModel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The proxy tab: the input checks and the system-proxy detection.
 */
class SystemPresenterTest extends AppStartHarness {

    /**
     * Message the presenter shows for invalid input; its text states the accepted port range.
     */
    private static final String INPUT_ERROR = "Please enter a valid proxy address and port (0 to 65535).";
    /**
     * Colour that appears in a label's style when its field is invalid.
     */
    private static final String ERROR_COLOUR = "#FE3234";

    private ProxySelector previousSelector;
    private SystemPresenter presenter;

    @BeforeEach
    void loadView() throws Exception {
        previousSelector = ProxySelector.getDefault();
        useUnreachableServer();
        presenter = onFx(() -> {
            final SystemView view = new SystemView(ResourceBundle.getBundle("resources"));
            // The view is loaded with getView before getPresenter is asked for the presenter.
            view.getView();
            return (SystemPresenter) view.getPresenter();
        });
    }

    @AfterEach
    void restoreSelector() {
        ProxySelector.setDefault(previousSelector);
    }

    @Test
    void proxyAddressAndPortAreCheckedBeforeTheyReachTheSettings() throws Exception {
        final SettingsModel model = get(SettingsModel.class);
        onFx(() -> {
            // Valid address and port: the model is marked validated, takes both values, and the
            // message is empty.
            presenter.useProxyCheckBox.setSelected(true);
            presenter.addressTextField.setText("proxy.example.com");
            presenter.portTextField.setText("3128");
            assertTrue(model.proxySettingsValidatedProperty().get());
            assertEquals("proxy.example.com", model.addressProperty().get());
            assertEquals(3128, model.portProperty().get());
            assertEquals("", presenter.proxySettingsMessageLabel.getText());

            // 70000 is above 65535, so validation fails, the model keeps 3128, and only the port
            // label is coloured.
            presenter.portTextField.setText("70000");
            assertFalse(model.proxySettingsValidatedProperty().get());
            assertEquals(3128, model.portProperty().get());
            assertEquals(INPUT_ERROR, presenter.proxySettingsMessageLabel.getText());
            assertTrue(presenter.proxyPortLabel.getStyle().contains(ERROR_COLOUR));

            // With the port valid again, an address containing spaces and an exclamation mark
            // fails, and the model keeps the last valid address.
            presenter.portTextField.setText("3128");
            presenter.addressTextField.setText("no proxy here!");
            assertFalse(model.proxySettingsValidatedProperty().get());
            assertEquals("proxy.example.com", model.addressProperty().get());
            assertTrue(presenter.proxyAddressLabel.getStyle().contains(ERROR_COLOUR));
            assertFalse(presenter.proxyPortLabel.getStyle().contains(ERROR_COLOUR));

            // An empty address clears the model's address to null, and validation still fails.
            presenter.addressTextField.setText("");
            assertFalse(model.proxySettingsValidatedProperty().get());
            assertNull(model.addressProperty().get());
            return null;
        });
    }

    @Test
    void detectionFillsInTheSystemProxy() throws Exception {
        // The selector returns a single HTTP proxy with an unresolved host, which detection should
        // copy into the fields.
        ProxySelector.setDefault(selector(new Proxy(Proxy.Type.HTTP,
                InetSocketAddress.createUnresolved("proxy.example.com", 3128))));
        detect();

        // Detection finishes later than the click, so the address field is polled.
        await("detected proxy", () -> "proxy.example.com".equals(presenter.addressTextField.getText()));
        onFx(() -> {
            assertEquals("3128", presenter.portTextField.getText());
            assertTrue(presenter.useProxyCheckBox.isSelected());
            assertFalse(presenter.proxySettingsMessageLabel.isVisible());
            return null;
        });
    }

    @Test
    void withoutSystemProxyDetectionSaysSoAndSwitchesTheProxyOff() throws Exception {
        // With NO_PROXY, detection shows the message, unchecks the proxy box and leaves the
        // address empty.
        ProxySelector.setDefault(selector(Proxy.NO_PROXY));
        detect();

        await("no-proxy message", () -> "No system proxy was detected.".equals(presenter.proxySettingsMessageLabel.getText()));
        await("proxy switched off", () -> !presenter.useProxyCheckBox.isSelected());
        onFx(() -> {
            assertTrue(presenter.proxySettingsMessageLabel.isVisible());
            assertEquals("", presenter.addressTextField.getText());
            return null;
        });
    }

    /**
     * The proxy box is checked before the update button fires, so the no-proxy case has something
     * to switch off.
     */
    private void detect() throws Exception {
        onFx(() -> {
            presenter.useProxyCheckBox.setSelected(true);
            presenter.updateButton.fire();
            return null;
        });
    }

    /**
     * Returns the same proxy for every URI and ignores connection failures.
     */
    private static ProxySelector selector(Proxy proxy) {
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        };
    }
}
