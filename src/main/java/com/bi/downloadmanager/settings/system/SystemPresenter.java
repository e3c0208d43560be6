package com.bi.downloadmanager.settings.system;

import com.bi.common.proxy.ProxyDetection;
import com.bi.common.settings.xml.SettingsProxy;
import com.bi.common.utils.DI;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.debug.StopWatch;
import com.bi.downloadmanager.settings.SettingsModel;
import com.bi.downloadmanager.settings.UpdateProcess;
import com.bi.downloadmanager.utils.Change;
import com.bi.downloadmanager.utils.UI;
import com.bi.downloadmanager.utils.bindings.ResourceTextBinding;
import com.bi.downloadmanager.utils.misc.LabeledUtils;

import java.net.Proxy;
import java.net.URL;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.util.converter.IntegerStringConverter;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.DomainValidator;
import org.apache.commons.validator.routines.IntegerValidator;
import org.apache.commons.validator.routines.UrlValidator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemPresenter implements Initializable {

    private static final Logger logger = LogManager.getLogger(SystemPresenter.class);

    //StopWatch-test Keys
    private static final String LOAD_SYSTEM_VIEW = "LOAD SYSTEM VIEW";

    //Keys for resources-file properties
    private final static String KEY_USE_PROXY_CHECKBOX = "settings.use_proxyserver";
    private final static String KEY_PROXY_ADDRESS = "settings.proxy_address";
    private final static String KEY_REQUIRED_TEXT = "settings.required_text";
    private final static String KEY_PROXY_PORT = "settings.proxy_port";
    private final static String KEY_PROXY_UPDATE = "settings.button.proxy_update";
    private final static String KEY_PROXY_INPUT_ERROR = "settings.msg.proxy_input_error";
    private final static String KEY_NO_PROXY = "settings.message.no_proxy";
    private final static String KEY_UPDATE_PROCESS = "settings.updateprocess.title";
    private final static String KEY_UPDATE_PROCESS_PARALLEL = "settings.updateprocess.parallel";
    private final static String KEY_UPDATE_PROCESS_SEQUENTIAL = "settings.updateprocess.sequential";

    // Color of proxy-setting messages
    private final static String COLOR_SUCCESS_MESSAGE = "-fx-text-fill: #0CBF3F";
    private final static String COLOR_ERROR_MESSAGE = "-fx-text-fill: #FE3234";
    private final static String COLOR_NORMAL_MESSAGE = "-fx-text-fill:  #111111";

    // Message Property of Proxy-Settings
    private final SimpleObjectProperty<String> proxySettingsMessage = new SimpleObjectProperty<>(null);

    private final static int MIN_VALID_PORT_NR = 0;
    private final static int MAX_VALID_PORT_NR = 65535;

    // true when the address is not valid; colours the address label as error
    private final BooleanProperty addressNotValidMessageIsPresent = new SimpleBooleanProperty(Boolean.FALSE);

    // true when the port is not valid; colours the port label as error
    private final BooleanProperty portNotValidMessageIsPresent = new SimpleBooleanProperty(Boolean.FALSE);

    // true when a normal message is shown, so it stays visible even if the CheckBox is unselected
    private final BooleanProperty messageWillBeRemainedAfterUpdateButton = new SimpleBooleanProperty(Boolean.FALSE);

    private final BooleanProperty addressTextFieldIsValid = new SimpleBooleanProperty(Boolean.TRUE);


    @Inject
    SettingsModel settingsModel;
    @Inject
    ProxyDetection proxyDetection;
    @Inject
    ConfigurationModel configurationModel;

    @FXML
    Label addressRequiredLabel;

    @FXML
    Label requiredTextLabel;

    @FXML
    TextField addressTextField;

    @FXML
    TextField portTextField;

    @FXML
    CheckBox useProxyCheckBox;

    @FXML
    Button updateButton;

    @FXML
    Label proxySettingsMessageLabel;

    @FXML
    Label proxyAddressLabel;

    @FXML
    Label proxyPortLabel;

    @FXML
    Label updateProcessLabel;

    @FXML
    ProgressIndicator updateProgressIndicator;

    @FXML
    ToggleGroup radioGroup;

    @FXML
    RadioButton radioButtonP;

    @FXML
    RadioButton radioButtonS;


    private SimpleObjectProperty<ResourceBundle> resourceProperty;

    // validators used to validate return from fields
    private UrlValidator validatorUrl;
    private DomainValidator validatorDomain;
    private IntegerValidator validatorInt;

    private BooleanBinding proxySettingsIsValidBinding;

    private BooleanProperty proxyIsActive;

    private BooleanProperty portTextFieldIsValid;

    //Possible message types shown to the user for the proxy settings
    enum MessageType {
        ERROR, NORMAL, SUCCESS
    }


    @Override
    public void initialize(URL location, ResourceBundle resources) {

        resourceProperty = new SimpleObjectProperty<>(resources);

        StopWatch stopWatch = DI.getInstance(StopWatch.class);
        stopWatch.start(LOAD_SYSTEM_VIEW);

        bindTextPropertiesOfLabels();
        prepareValidators();
        prepareMessageProperties();
        prepareForAddressAndTextFieldsProperties();
        prepareForUpdateProcessProperty();
        bindPropertiesOfUIElementsWithProxyCheckBox();
        bindStylePropertiesOfLabelsWithCorrespondingColour();
        bindProxySettingsValidation();


        //first clean to blank-Message at start Application by Loading
        proxySettingsMessage.set(null);

        // ProgressIndicator is visible while proxy fields are updated from file and UpdateButton is enabled
        updateProgressIndicator.visibleProperty().bind(settingsModel.updatingProxyFieldsFromFile().and(updateButton.disabledProperty().not()));

        // apply proxy settings in UI whenever the proxy property changes
        // Applies the current proxy value and later changes through the same path as the Update
        // button.
        Change.bindValue(settingsModel.proxyProperty(), this::applyProxySettingsInUI);

        stopWatch.log(LOAD_SYSTEM_VIEW, logger::debug);
    }


    /**
     * bind Labels of UI-Elements with resource-File
     */
    private void bindTextPropertiesOfLabels() {
        LabeledUtils.bindTextPropertyOf(resourceProperty, useProxyCheckBox, KEY_USE_PROXY_CHECKBOX);
        LabeledUtils.bindTextPropertyOf(resourceProperty, proxyAddressLabel, KEY_PROXY_ADDRESS);
        LabeledUtils.bindTextPropertyOf(resourceProperty, proxyPortLabel, KEY_PROXY_PORT);
        LabeledUtils.bindTextPropertyOf(resourceProperty, requiredTextLabel, KEY_REQUIRED_TEXT);
        LabeledUtils.bindTextPropertyOf(resourceProperty, updateButton, KEY_PROXY_UPDATE);
        LabeledUtils.bindTextPropertyOf(resourceProperty, updateProcessLabel, KEY_UPDATE_PROCESS);
        LabeledUtils.bindTextPropertyOf(resourceProperty, radioButtonP, KEY_UPDATE_PROCESS_PARALLEL);
        LabeledUtils.bindTextPropertyOf(resourceProperty, radioButtonS, KEY_UPDATE_PROCESS_SEQUENTIAL);
    }


    /**
     * prepare three types of validators
     * UrlValidator, DomainValidator and IntegerValidator
     */
    void prepareValidators() {
        validatorUrl = new UrlValidator(UrlValidator.ALLOW_ALL_SCHEMES | UrlValidator.ALLOW_LOCAL_URLS);
        validatorDomain = DomainValidator.getInstance();
        validatorInt = IntegerValidator.getInstance();
    }

    /**
     * prepare for Success or Error Messages of proxy-Settings in UI
     */
    private void prepareMessageProperties(){

        proxySettingsMessageLabel.textProperty().bind(new ResourceTextBinding(proxySettingsMessage, resourceProperty));

        /*
         *  Message is visible when
         *  CheckBox is selected and a message is set, or
         *  CheckBox is unselected and the message is to be remained
         */
        proxySettingsMessageLabel.visibleProperty().bind(useProxyCheckBox.selectedProperty().and(proxySettingsMessage.isNotNull()).or(
                useProxyCheckBox.selectedProperty().not().and(messageWillBeRemainedAfterUpdateButton)));
    }

    /**
     * prepare for Address and Port TextField-Properties
     */
    private void prepareForAddressAndTextFieldsProperties(){

        // set Initial Values for Address and Port of TextFields

        addressTextField.setText(settingsModel.addressProperty().get());
        addressTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Clearing the field also clears the stored address; a non-empty text reaches the
            // model only via the validation binding.
            if (Objects.nonNull(addressTextField.getText()) && addressTextField.getText().equals("")) {
                settingsModel.addressProperty().set(null);
            }
            // Any edit marks editing as started, which triggers validateSettings through the
            // listener on this property.
            settingsModel.addressOrPortEditingStartedProperty().setValue(true);
        });

        // portTextFieldIsValid is true initially
        portTextFieldIsValid = new SimpleBooleanProperty(Boolean.TRUE);

        // FORMATTER Port TextField for Numbers only with IntegerFilter
        portTextField.setTextFormatter(new TextFormatter<>(new IntegerStringConverter(), null, new IntegerFilter()));
        // set Initial Value of port from settings
        portTextField.setText(settingsModel.portProperty().getValue().toString());

        portTextField.textProperty().addListener((observable, oldValue, newValue) -> settingsModel.addressOrPortEditingStartedProperty().setValue(true));
    }

    /**
     * prepare for Update-Process property
     */
    private void prepareForUpdateProcessProperty() {

        // Any update process other than SEQUENTIAL selects the parallel button.
        // The stored value can arrive after this view was built: the settings load in the background.
        Change.bindValue(settingsModel.updateProcessProperty(), updateProcess -> UI.callLater(() -> {
            if (settingsModel.updateProcessProperty().get().equals(UpdateProcess.SEQUENTIAL)) {
                radioButtonS.setSelected(true);
            } else {
                radioButtonP.setSelected(true);
            }
        }));

        radioGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
                if (SystemPresenter.this.radioGroup.getSelectedToggle() != null) {
                    RadioButton button = (RadioButton) SystemPresenter.this.radioGroup.getSelectedToggle();
                    // The selected button's FXML id is compared with the enum name; any other id
                    // means PARALLEL.
                    UpdateProcess selectedUpdateProcess = (UpdateProcess.SEQUENTIAL.toString().equals(button.getId())) ? UpdateProcess.SEQUENTIAL : UpdateProcess.PARALLEL;
                    settingsModel.setUpdateProcess(selectedUpdateProcess);
                }
            }
        });
    }


    /**
     *  Bind all UI-Elements to ProxyServerCheckBox with different Properties of ChangeListener-type
     */
    private void bindPropertiesOfUIElementsWithProxyCheckBox() {

        // bind proxy to checkbox
        useProxyCheckBox.setSelected(settingsModel.activeProperty().get());
        proxyIsActive = useProxyCheckBox.selectedProperty();
        BooleanBinding proxyIsNotActive = proxyIsActive.not();

        // validate settings when editing of address or port has started
        settingsModel.addressOrPortEditingStartedProperty().addListener((observable, oldValue, newValue) -> settingsModel.proxySettingsValidatedProperty().set(validateSettings()));
        // Both selecting and unselecting the CheckBox are written straight to the model's active
        // flag.
        proxyIsActive.addListener((observable, oldValue, newValue) -> settingsModel.activeProperty().set(newValue));

        // bind to label of address
        proxyAddressLabel.visibleProperty().bind(proxyIsActive);
        addressTextField.disableProperty().bind(proxyIsNotActive);
        addressRequiredLabel.visibleProperty().bind(proxyIsActive);
        // bind to label of port
        portTextField.disableProperty().bind(proxyIsNotActive);
        proxyPortLabel.visibleProperty().bind(proxyIsActive);
        // visibility of required-text of several lables= if proxyIsActive is true then visible labels
        requiredTextLabel.visibleProperty().bind(proxyIsActive);
        // visibility of properties of UpdateButton
        updateButton.disableProperty().bind(proxyIsNotActive);
    }

    /**
     *  Bind Color of style properties of the Proxy-Address and Proxy-Port labels to their validation state
     */
    private void bindStylePropertiesOfLabelsWithCorrespondingColour(){
        // bind Color of proxy address label with error message if proxyIsActive is true and address is not valid
        proxyAddressLabel.styleProperty().bind(
                Bindings.when(addressNotValidMessageIsPresent.and(proxyIsActive)).then(COLOR_ERROR_MESSAGE).otherwise(COLOR_NORMAL_MESSAGE)
        );

        // bind Color of proxy-Port label with error message if proxy-Port is not valid
        proxyPortLabel.styleProperty().bind(
                Bindings.when(portNotValidMessageIsPresent).then(COLOR_ERROR_MESSAGE).otherwise(COLOR_NORMAL_MESSAGE)
        );

    }

    /**
     * bind validation of proxy Settings: address and Port with conditions to check, real validation in validateSettings() at begin of computeValue() method
     */
    private void bindProxySettingsValidation() {

        proxySettingsIsValidBinding = new BooleanBinding() {
            {
                // Any edit of address, port or the CheckBox invalidates this binding; computeValue
                // then runs validateSettings, which rewrites the port text and may post messages.
                bind(addressTextField.textProperty(), portTextField.textProperty(), useProxyCheckBox.selectedProperty());
            }
            @Override
            protected boolean computeValue() {
                // The model only receives address and port when both pass validation, so an
                // invalid entry never overwrites the stored values.
                if (validateSettings()) {
                    settingsModel.addressProperty().set(addressTextField.getText());
                    settingsModel.portProperty().set(Integer.parseInt(portTextField.getText()));
                }
                // Valid only while the proxy is active and editing has started, so freshly loaded
                // settings do not count as validated until the user changes a field.
                return addressTextFieldIsValid
                        .and(portTextFieldIsValid)
                        .and(proxyIsActive)
                        .and(settingsModel.addressOrPortEditingStartedProperty()).get();
            }
        };

        proxySettingsIsValidBinding.addListener((observable, oldValue, newValue) -> settingsModel.proxySettingsValidatedProperty().set(proxySettingsIsValidBinding.get()));
    }

    /**
     *  Update Button Handler after pressing for auto proxy-Settings
     * @param actionEvent the button action event
     */
    public void handleUpdateButtonAction(ActionEvent actionEvent) {

        // Detection runs off the FX thread; the one-second pause keeps the progress indicator
        // visible.
        CompletableFuture.supplyAsync(() -> {
            try {
                Thread.sleep(1000);     //1000 milliseconds is one second.
            } catch (InterruptedException error) {
                logger.debug("Thread-sleep error at Animation of Progress-Indicator {}", error.getMessage());
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            Optional<Proxy> proxy = proxyDetection.lookupSystemProxy(configurationModel.getHealthCheckURL());
            SettingsProxy settingsProxy;
            if(proxy.isPresent()) {
                settingsProxy = SettingsProxy.forProxy(proxy.get());
            } else {
                settingsProxy = SettingsProxy.forProxy(Proxy.NO_PROXY);
            }
            logger.debug("find settings proxy \"{}:{}\" with detected proxy", settingsModel.addressProperty().get(),
                    settingsModel.portProperty().get());
            return settingsProxy;
        }).thenAccept(UI.callLater(this::applyProxySettingsInUI));

    }

    /**
     * apply settings of Proxy-Address and Port in UI
     * if no proxy is detected while the CheckBox is selected, the no-proxy message will be shown
     * @param settingsProxy the proxy settings to apply
     */
    void applyProxySettingsInUI(SettingsProxy settingsProxy) {

        // The no-proxy message is shown only when detection found no proxy while the user had the
        // proxy enabled; it is a NORMAL message, so it stays visible after the CheckBox is
        // unselected below.
        if(!settingsProxy.active && useProxyCheckBox.isSelected())
            messageToUI(KEY_NO_PROXY, MessageType.NORMAL);

        // Deferred so the message above is queued before the CheckBox change hides the fields and
        // the message binding reacts.
        Platform.runLater(() -> useProxyCheckBox.selectedProperty().set(settingsProxy.active));
        addressTextField.textProperty().set(settingsProxy.address);
        // A missing port is shown as 80, the same fallback validateSettings uses for an empty
        // field.
        int port = Objects.nonNull(settingsProxy.port) ? settingsProxy.port : SettingsModel.DEFAULT_PROXY_PORT;
        portTextField.textProperty().set(String.valueOf(port));
    }

    /**
     * show in the proxy message
     * @param messageKey is the message-key of Proxy which will appear in UI
     * @param messageType defines type of messages which will appear in UI
     */
    void messageToUI(String messageKey, MessageType messageType) {
        // Message and style are set together later, so callers from any thread can post a message.
        UI.callLater(() -> {
            setMessageStatusCSS(messageType);
            proxySettingsMessage.set(messageKey);
        });
    }

    /**
     * Validation of Address and Port taken from addressTextField and portTextField
     * @return boolean value if validation is correct
     */
    private boolean validateSettings() {

        String address = addressTextField.getText();

        // empty port falls back to 80
        String portValue = portTextField.getText();
        if (StringUtils.isEmpty(portValue)) {
            portValue = String.valueOf(SettingsModel.DEFAULT_PROXY_PORT);
            // Deferred so the selection happens after the text has been replaced below.
            Platform.runLater(() -> portTextField.selectAll());

        // port is not a valid Integer: remove last characters until it is one
        } else {
            // Drops as few characters as needed, e.g. "655350" loses one and stays too large for
            // the range check, a pasted "99999999999" loses two.
            while (!validatorInt.isValid(portValue)) {
                portValue = portValue.replaceFirst(".$","");
            }
        }

        // reset the port with a valid value
        portTextField.setText(portValue);
        // Safe to parse because the IntegerFilter lets digits alone into the field, and the value
        // was trimmed into Integer range above.
        int port = Integer.parseInt(portValue);

        return validateAddressAndPort(address, port);
    }

    /**
     *  if Address and thereafter port is not valid so false will return from this method, or vice versa
     * @param address is getting from user-input addressTextField UI-element
     * @param port is getting from user-input portTextField UI-element
     * @return boolean value
     */
    boolean validateAddressAndPort(String address, int port){

        boolean valid = false;
        if (!StringUtils.isEmpty(address)) {
            // A plain IP address fails the URL and domain validators, so the patch is tried last;
            // the error message is posted only when all three reject the address.
            if (!validatorUrl.isValid(address) && !validatorDomain.isValid(address) && !urlValidatorPatchForIPAddress(address, port)) {
                messageToUI(KEY_PROXY_INPUT_ERROR, MessageType.ERROR);
            } else {
                valid = true;
            }
        }

        // if valid is true then Value of addressTextFieldIsValid and addressNotValidMessageIsPresent will be false or vice versa
        addressTextFieldIsValid.setValue(valid);
        // Written again inside urlValidatorPatchForIPAddress through its recursive call; the value
        // set here runs last and wins.
        addressNotValidMessageIsPresent.set(!valid);

        // as result of Address and Port validation return a Boolean value
        return validatePort(port) && valid;
    }


    /**
     * Accepts a plain IP-address without scheme by validating it again with "http://" prepended,
     * and accepts "localhost".
     */
    private boolean urlValidatorPatchForIPAddress(String address, int port) {

        // IP-address: four numbers 0-255 separated by one character each
        final String ValidIpAddressRegex = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5]).){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$" ;

        String cleanAddress;
        String[] checkSchemes = {"http://", "https://", "ftp://"};
        if (address.startsWith(checkSchemes[0]) == false && address.matches(ValidIpAddressRegex)) {
            cleanAddress = checkSchemes[0] + address;
        } else if (address.equalsIgnoreCase("localhost")) {
            return true;
        } else {
            return false;
        }

        // Error message will appear if Address is not valid
        Boolean valid = validateAddressAndPort(cleanAddress, port);

        // if valid is true then Value of addressTextFieldIsValid and addressNotValidMessageIsPresent will be false or vice versa
        addressTextFieldIsValid.setValue(valid);
        addressNotValidMessageIsPresent.set(!valid);

        return valid;
    }


    /**
     * Validation of Port with using IntegerValidator get from Output Fields proxyPortTextField
     * IP-Port must be an integer , number between MIN_VALID_PORT_NR: 0 and MAX_VALID_PORT_NR: 65535
     * @param port getting from user-input portTextField UI-element
     * @return boolean value
     */
    Boolean validatePort(int port) {

        boolean valid = false;
        // The range is inclusive: 0 and 65535 pass, 65536 fails.
        if (validatorInt.isInRange(port, MIN_VALID_PORT_NR, MAX_VALID_PORT_NR)) {
            valid = true;
        } else {
            // write ErrorMessage into proxySettingsMessage to appear as text-message for end-user
            messageToUI(KEY_PROXY_INPUT_ERROR, MessageType.ERROR);
        }

        // if valid is true then Value of portTextFieldIsValid and portNotValidMessageIsPresent will be false or vice versa
        portTextFieldIsValid.setValue(valid);
        portNotValidMessageIsPresent.set(!valid);

        return valid;
    }

    /**
     * @param messageType MessageType is defined error, normal or success message type
     *                    It is private, Setter-Style-Method for text in CSS-Style Mode of Proxy-Settings-Message
     */
    private void setMessageStatusCSS(MessageType messageType) {
        final String cssStyle;

        switch (messageType) {
            case ERROR:
                cssStyle = COLOR_ERROR_MESSAGE;
                messageWillBeRemainedAfterUpdateButton.set(false);
                break;
            case SUCCESS:
                cssStyle = COLOR_SUCCESS_MESSAGE;
                messageWillBeRemainedAfterUpdateButton.set(false);
                break;
            default:
                cssStyle = COLOR_NORMAL_MESSAGE;
                // Only a NORMAL message is kept visible after the CheckBox is unselected; ERROR
                // and SUCCESS are shown only while it is selected.
                messageWillBeRemainedAfterUpdateButton.set(true);
                break;
        }
        proxySettingsMessageLabel.styleProperty().set(cssStyle);
    }

    /**
     * IntegerFilter accepts only changes consisting of digits.
     * It is used by the FORMATTER of the Port TextField for Numbers only
     */
    private class IntegerFilter implements UnaryOperator<TextFormatter.Change> {

        private final Pattern DIGIT_PATTERN = Pattern.compile("\\d*");

        @Override
        public TextFormatter.Change apply(TextFormatter.Change textfieldChange) {
                // An empty insertion matches "\d*", so deletions pass; a change whose inserted
                // text contains any non-digit is rejected whole.
                return DIGIT_PATTERN.matcher(textfieldChange.getText()).matches() ? textfieldChange : null;
        }
    }
}
