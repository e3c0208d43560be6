/*
 * Drives the product table and its market filter. The first time the products view is selected,
 * the product list is fetched asynchronously and its distinct markets fill the combo box. Choosing
 * a market, by the user or by code, saves it and refills the table with that market's products,
 * sorted and with one row selected. Selecting a row stores the product in the settings model,
 * which ProductInfoPresenter listens to. A broken product set in the settings model switches to
 * its market and selects its row. The loaded list in productListProperty gates the combo box, the
 * height listener and reloading.
 */
package com.bi.downloadmanager.products;

import com.bi.common.utils.DI;
import com.bi.downloadmanager.debug.StopWatch;
import com.bi.downloadmanager.download.ComandDataUpdateService;
import com.bi.downloadmanager.main.MainSizeViewModel;
import com.bi.downloadmanager.settings.SettingsModel;
import com.bi.downloadmanager.settings.SettingsService;
import com.bi.downloadmanager.utils.NavigationService;
import com.bi.downloadmanager.utils.SubNavigationService;
import com.bi.downloadmanager.utils.bindings.ResourceTextBinding;

import io.swagger.client.model.Product;

import java.math.BigInteger;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.bi.downloadmanager.utils.UI.callLater;
import static com.bi.downloadmanager.utils.misc.LabeledUtils.bindTextPropertyOf;
import static java.util.Objects.nonNull;

public class ProductListPresenter implements Initializable {
    private static final Logger logger = LogManager.getLogger(ProductListPresenter.class);
    private static final String LOAD_PRODUCT_LIST_VIEW = "LOAD PRODUCT LIST VIEW";
    private static final String KEY_MARKET = "card.info.market";
    private static final String KEY_PART_NUMBER = "product.partnumber";
    private static final String KEY_TYPE = "card.info.type";
    private static final String KEY_DISK = "card.info.disk";
    private static final String KEY_NTG = "card.info.ntg";
    private static final String KEY_VERSION = "card.info.version";
    private static final String KEY_FILE_SIZE = "product.filesize";
    private static final String KEY_AVAILABLE_SINCE = "product.available_since";

    @Inject
    ComandDataUpdateService comandDataService;

    @Inject
    SettingsService settingsService;

    @Inject
    SettingsModel settingsModel;

    @Inject
    NavigationService navigationService;

    @Inject
    SubNavigationService subNavigationService;

    @Inject
    MainSizeViewModel mainSizeViewModel;

    @FXML
    AnchorPane productListPane;

    @FXML
    VBox productsPane;

    @FXML
    ComboBox marketComboBox;

    @FXML
    Label marketLabel;

    @FXML
    TableView productsTableView;

    /**
     * Distinct markets in first-seen order, filled by addMarket; nothing removes entries, so a
     * reload only appends markets not seen before.
     */
    List<String> markets = new ArrayList<>();

    private SimpleObjectProperty<ResourceBundle> resourceProperty;
    /**
     * Null until the first fetch succeeds. While it is null the combo box stays disabled and the
     * list counts as empty, so the view listener starts loading.
     */
    private final SimpleListProperty<Product> productListProperty = new SimpleListProperty<>();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        final StopWatch stopWatch = DI.getInstance(StopWatch.class);
        stopWatch.start(LOAD_PRODUCT_LIST_VIEW);

        // Set before the caption and column header bindings are made, since both read it.
        resourceProperty = new SimpleObjectProperty<>(resources);
        bindTextPropertiesOfLabels();
        createTableView();

        // isNull checks the list reference, not its contents, so an empty fetched list still
        // enables the combo box.
        marketComboBox.disableProperty().bind(productListProperty.isNull());

        // The combo box fires its action on every value change, including selections made by
        // preSelectMarket, so a selection made in code also saves the market and refills the
        // table.
        marketComboBox.setOnAction(e -> {
            saveSelectedMarket();
            updateTableView(productListProperty.get());
        });

        productsPane.disableProperty().bind(subNavigationService.navigationLockProperty());

        settingsModel.brokenProductProperty().addListener((observable, oldValue, newValue) -> selectBrokenProduct(newValue));

        // Loads only when the view is shown and nothing is loaded yet. A null, empty or failed
        // result leaves the list empty, so the next selection of the view fetches again.
        navigationService.addViewListener(ProductsView.class, (selected) -> {
            if (selected && productListProperty.isEmpty()) {
                initProductList();
            }
        });

        // Height changes resize the table only once products exist.
        mainSizeViewModel.heightProperty.addListener((observable, oldValue, newValue) -> {
            if (!productListProperty.isEmpty())
                calculateTableView();
        });

        stopWatch.log(LOAD_PRODUCT_LIST_VIEW, logger::debug);
    }

    private void bindTextPropertiesOfLabels() {
        bindTextPropertyOf(resourceProperty, marketLabel, KEY_MARKET);
    }

    /**
     * Maps the window height to a minimum table height in bands: up to 680 gives 148, 700 to 719
     * gives 175, 720 to 739 gives 200, and 740 and above gives 220. Heights between 680 and 700
     * match no branch and keep the initial 148, so 710 yields 175 while 690 yields 148.
     */
    private void calculateTableView() {
        double tableHeight = 148.0;
        if (mainSizeViewModel.heightProperty.get() <= 680.0) {
            tableHeight = 148.0;
        } else if (mainSizeViewModel.heightProperty.get() >= 700.0 && mainSizeViewModel.heightProperty.get() < 720.0) {
            tableHeight = 175.0;
        } else if (mainSizeViewModel.heightProperty.get() >= 720.0 && mainSizeViewModel.heightProperty.get() < 740.0) {
            tableHeight = 200.0;
        } else if (mainSizeViewModel.heightProperty.get() >= 740.0) {
            tableHeight = 220.0;
        }
        productsTableView.setMinHeight(tableHeight);
    }

    /**
     * If the broken product belongs to another market, that market is stored and preselected. The
     * combo box value changes, which fires the action handler and refills the table. With the same
     * market the value would not change and no action would fire, so the table is refilled
     * directly. Either way, updateTableView then selects the broken product's row. If its market
     * is not among the loaded ones, the first market is chosen instead and row 0 is selected.
     */
    private void selectBrokenProduct(Product brokenProduct) {
        if (!settingsModel.selectedMarketProperty().get().equals(brokenProduct.getMarket())) {
            settingsModel.setSelectedMarket(brokenProduct.getMarket());
            preSelectMarket();
        } else {
            updateTableView(productListProperty.get());
        }
    }

    /**
     * Persists the chosen market to the settings file. A null selection, as can occur when the
     * combo box items are replaced, is ignored.
     */
    private void saveSelectedMarket() {
        if (nonNull(marketComboBox.getSelectionModel().getSelectedItem())) {
            String selectedMarket = marketComboBox.getSelectionModel().getSelectedItem().toString();
            logger.debug("change market: {}", selectedMarket);
            settingsModel.setSelectedMarket(selectedMarket);
            settingsService.saveSettingsToFile(SettingsService.SaveType.MARKET);
        }
    }

    /**
     * Fetches the products asynchronously and hands the result to a handler wrapped by callLater.
     */
    protected void initProductList() {
        final CompletableFuture<List<Product>> productListFuture = comandDataService.getProducts();
        productListFuture
                .thenAccept(callLater(productList -> {
                    // A null result changes nothing, so the list stays unloaded.
                    if (nonNull(productList)) {
                        final ObservableList<Product> products = FXCollections.observableArrayList(productList);
                        productListProperty.set(products);

                        // The combo box gets a sorted copy, so markets itself stays in fetch
                        // order.
                        productList.stream().forEach(this::addMarket);

                        if (!markets.isEmpty()) {
                            final ObservableList<String> sortedMarkets = FXCollections.observableArrayList(markets).sorted();
                            marketComboBox.setItems(sortedMarkets);
                            // On the first load this changes the combo box value, which fires the
                            // action handler that fills the table.
                            preSelectMarket();
                        } else {
                            // Reached when no market has been collected, for instance when the
                            // product list is empty; the table is then filled directly.
                            updateTableView(products);
                        }
                    }
                }))
                .whenComplete((productList, throwable) -> {
                    if (nonNull(throwable)) {
                        logger.error("initProductList", throwable);
                    }
                });
    }

    /**
     * Builds eight read-only columns. Each header's text is bound to a ResourceTextBinding built
     * from a resource key and resourceProperty.
     */
    private void createTableView() {
        TableColumn<Product, String> partNumberCol = new TableColumn<>("Id");
        partNumberCol.textProperty().bind(new ResourceTextBinding(new SimpleObjectProperty<>(KEY_PART_NUMBER), resourceProperty));
        partNumberCol.prefWidthProperty().set(93.0);
        // PropertyValueFactory resolves the value by reflection from the name "id", through an id
        // property or getId on Product.
        partNumberCol.setCellValueFactory(new PropertyValueFactory<>("id"));

        TableColumn<Product, String> typeCol = new TableColumn<>();
        typeCol.textProperty().bind(new ResourceTextBinding(new SimpleObjectProperty<>(KEY_TYPE), resourceProperty));
        typeCol.prefWidthProperty().set(83.0);
        typeCol.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getFileSystemTypesAsString()));

        TableColumn<Product, String> diskCol = new TableColumn<>();
        diskCol.textProperty().bind(new ResourceTextBinding(new SimpleObjectProperty<>(KEY_DISK), resourceProperty));
        diskCol.prefWidthProperty().set(144.0);
        // The disk note serves as a resource key here as well, so these cells show the same
        // looked-up text as the info panel.
        diskCol.setCellValueFactory(param -> new ResourceTextBinding(param.getValue().getDiskNote(), resourceProperty));

        TableColumn<Product, String> ntgCol = new TableColumn<>();
        ntgCol.textProperty().bind(new ResourceTextBinding(new SimpleObjectProperty<>(KEY_NTG), resourceProperty));
        ntgCol.prefWidthProperty().set(62.0);
        ntgCol.setCellValueFactory(new PropertyValueFactory<>("ntg"));

        TableColumn<Product, String> marketCol = new TableColumn<>();
        marketCol.textProperty().bind(new ResourceTextBinding(new SimpleObjectProperty<>(KEY_MARKET), resourceProperty));
        marketCol.prefWidthProperty().set(130.0);
        marketCol.setCellValueFactory(new PropertyValueFactory<>("market"));

        TableColumn<Product, String> versionCol = new TableColumn<>();
        versionCol.textProperty().bind(new ResourceTextBinding(new SimpleObjectProperty<>(KEY_VERSION), resourceProperty));
        versionCol.prefWidthProperty().set(62.0);
        versionCol.setCellValueFactory(new PropertyValueFactory<>("version"));
        // Version and packet size sort by their digits as numbers rather than as text: "9" becomes
        // 9 and "10" becomes 10, so 10 ranks after 9.
        versionCol.setComparator(getIntegerComparator());

        TableColumn<Product, String> packetSizeCol = new TableColumn<>();
        packetSizeCol.textProperty().bind(new ResourceTextBinding(new SimpleObjectProperty<>(KEY_FILE_SIZE), resourceProperty));
        packetSizeCol.prefWidthProperty().set(72.0);
        packetSizeCol.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getFormatPacketSize()));
        packetSizeCol.setComparator(getIntegerComparator());

        TableColumn<Product, String> availableSinceCol = new TableColumn<>();
        availableSinceCol.textProperty().bind(new ResourceTextBinding(new SimpleObjectProperty<>(KEY_AVAILABLE_SINCE), resourceProperty));
        availableSinceCol.prefWidthProperty().set(99.0);
        availableSinceCol.setCellValueFactory(new PropertyValueFactory<>("availableSince"));
        // Dates sort chronologically by the dd.MM.yyyy pattern rather than by their text.
        availableSinceCol.setComparator(getDateComparator());

        productsTableView.setEditable(false);
        productsTableView.setColumnResizePolicy((param) -> true);
        productsTableView.getColumns().addAll(partNumberCol, typeCol, diskCol, ntgCol, marketCol, versionCol, packetSizeCol, availableSinceCol);
        productsTableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        productsTableView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // A cleared selection reports null; it is skipped so that only a real product is
            // stored.
            if (nonNull(newValue)) {
                setSelectedProduct((Product) newValue);
            }
        });
    }

    private Comparator<String> getDateComparator() {
        return (v1, v2) -> {
            // SimpleDateFormat holds mutable parsing state, and each comparison gets its own
            // instance.
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
            Date date1 = null;
            Date date2 = null;
            try {
                date1 = formatter.parse(v1);
            } catch (ParseException e) {
                logger.error("parse date", e);
            }
            try {
                date2 = formatter.parse(v2);
            } catch (ParseException e) {
                logger.error("parse date", e);
            }
            // A value that fails to parse stays null and ranks before every date.
            return Comparator.nullsFirst(Comparator.<Date>naturalOrder()).compare(date1, date2);
        };
    }

    private Comparator<String> getIntegerComparator() {
        return (v1, v2) -> {
            BigInteger int1 = null;
            BigInteger int2 = null;
            try {
                // Every non-digit is removed, so "1.2.3" compares as 123; the leading "0" makes a
                // value with no digits compare as 0, and any number of digits fits.
                int1 = new BigInteger("0" + v1.trim().replaceAll("[^0-9]", ""));
                int2 = new BigInteger("0" + v2.trim().replaceAll("[^0-9]", ""));
            } catch (Exception e) {
                logger.error("parse integer", e);
            }
            return int1.compareTo(int2);
        };
    }

    /**
     * Stores the chosen row in the settings model, which notifies listeners such as
     * ProductInfoPresenter. Any exception is logged rather than passed back to the table's
     * selection listener.
     */
    private void setSelectedProduct(Product selectedProduct) {
        try {
            logger.debug("selected product: {}", selectedProduct.getId());
            settingsModel.setSelectedProduct(selectedProduct);
        } catch (Exception ex) {
            logger.error("set selected product", ex);
        }
    }

    /**
     * Shows only the selected market's products, sorted by market, then ntg, then version number.
     * It then selects the broken product's row if one is set and present, else the first row.
     */
    private void updateTableView(List<Product> products) {
        // Works on a copy, so sorting leaves the caller's list untouched.
        final ObservableList<Product> productList = FXCollections.observableArrayList(getProductsFromMarket(products));
        FXCollections.sort(productList, Comparator.comparing(Product::getMarket).thenComparing(Product::getNtg).thenComparing(Product::getVersionNumber));
        productsTableView.getItems().clear();
        productsTableView.getItems().addAll(productList);

        if (!productList.isEmpty()) {
            int pos = 0;
            if (nonNull(settingsModel.brokenProductProperty().get())) {
                final Product brokenProduct = settingsModel.brokenProductProperty().get();
                // Counts rows before the broken product's id; if the id is absent, the count
                // equals the row count and the first row is selected instead.
                AtomicInteger posValue = new AtomicInteger(0);
                productList.stream()
                        .takeWhile(p -> !p.getId().equals(brokenProduct.getId()))
                        .forEach(p -> posValue.addAndGet(1));

                // Example: with rows A, B, C and broken id B the count is 1. With an id not among
                // them it is 3, which is not below 3, so row 0 is used.
                pos = posValue.get() < productList.size() ? posValue.get() : 0;
            }

            // The selection listener from createTableView picks this up, stores the row's product
            // in the settings model and so updates the info panel.
            productsTableView.getSelectionModel().select(pos);
            productsTableView.getFocusModel().focus(pos);
        }
    }

    /**
     * Keeps markets free of duplicates with a linear contains check before each add.
     */
    private void addMarket(Product product) {
        if (!markets.contains(product.getMarket())) {
            markets.add(product.getMarket());
        }
    }

    /**
     * Reuses the stored market when it is set and among the loaded markets. Otherwise it selects
     * the first market and stores that one in the settings model.
     */
    private void preSelectMarket() {
        if (settingsModel.selectedMarketProperty().isNotEmpty().get() && markets.contains(settingsModel.selectedMarketProperty().get())) {
            marketComboBox.getSelectionModel().select(settingsModel.selectedMarketProperty().get());
        } else {
            marketComboBox.getSelectionModel().selectFirst();
            logger.debug("selected market: {}", marketComboBox.getSelectionModel().getSelectedItem().toString());
            settingsModel.setSelectedMarket(marketComboBox.getSelectionModel().getSelectedItem().toString());
        }
    }

    /**
     * With no market selected, the given list is returned unfiltered. Otherwise only products
     * whose market equals the selection are kept.
     */
    private List<Product> getProductsFromMarket(List<Product> products) {
        if (nonNull(marketComboBox.getSelectionModel().getSelectedItem())) {
            String selectedMarket = marketComboBox.getSelectionModel().getSelectedItem().toString();
            return products.stream().filter(product -> product.getMarket().equals(selectedMarket)).collect(Collectors.toList());
        }
        return products;
    }
}
