/*
 * Manages an on-disk cache of product downloads, with one subdirectory per part number under a
 * root directory that setWorkingDirectory must supply before most calls. It splits an update's
 * file list into files already present with matching size and checksum and files still to
 * download. It also estimates how many bytes a product still needs, lists cached products by
 * reading a stored JSON product file from each subdirectory, and finds an older cached version
 * with the same market and ntg. Part numbers and file names are resolved through resolveInside,
 * which throws when a name leads outside its base directory.
 */
package com.bi.downloadmanager.localcache;

import com.bi.common.workers.download.DownloadResult;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.update.ProductUpdateInfo;
import com.bi.downloadmanager.utils.misc.ComandStringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.client.model.DownloadFile;
import io.swagger.client.model.DownloadFiles;
import io.swagger.client.model.Product;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalCacheService {

    private static final Logger logger = LogManager.getLogger(LocalCacheService.class);

    /**
     * Keys of the map built by groupingBy in getCachedProductUpdate, partitioning files by
     * hasFileInCache.
     */
    private static final Boolean CACHED = true;
    private static final Boolean NOT_CACHED = false;

    @Inject
    ConfigurationModel configurationModel;

    /**
     * Null until setWorkingDirectory is called. getCachedProducts then returns an empty list,
     * while path-resolving methods throw NullPointerException.
     */
    Path rootDirectory;

    public void setWorkingDirectory(Path rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    /**
     * An empty part number returns false without touching the disk. A name that escapes the root
     * throws IllegalArgumentException instead of returning false.
     */
    public boolean hasCachedProduct(final String partNumber) {
        if(!partNumber.isEmpty()){
            return resolveInside(rootDirectory, partNumber).toFile().exists();
        }
        return false;
    }

    /**
     * Looks for the product description file, whose name comes from configuration, inside the
     * product's directory.
     */
    public boolean hasCachedMapUpdateFile(Product product) {
        return Files.exists(getCachedProductFile(product));
    }

    private Path getPathForCachedProduct(Product product) {
        return getPathForCachedProduct(product.getId());
    }

    private Path getPathForCachedProduct(String partNumber) {
        return resolveInside(rootDirectory, partNumber);
    }

    /**
     * Compares normalized absolute paths, so "a/../b" is accepted and "../x" or an absolute path
     * elsewhere throws. The returned path is the unnormalized resolution, and an empty name yields
     * base itself.
     */
    private static Path resolveInside(Path base, String name) {
        Path resolved = base.resolve(name);
        if (!resolved.toAbsolutePath().normalize().startsWith(base.toAbsolutePath().normalize())) {
            throw new IllegalArgumentException("invalid path name: " + name);
        }
        return resolved;
    }

    private Path getCachedProductFile(Product product) {
        return getPathForCachedProduct(product).resolve(configurationModel.getCachedProductFileName());
    }

    /**
     * Requires hasUpdate, else throws IllegalArgumentException. The DownloadFiles object returned
     * by productUpdate is changed in place to the uncached files and reused as the new info's
     * list.
     */
    public CachedProductUpdateInfo getCachedProductUpdate(final ProductUpdateInfo productUpdate, final String partNumber) {
        logger.debug("check local cache started");
        if (productUpdate.hasUpdate()) {
            DownloadFiles downloadFiles = productUpdate.getDownloadFiles();
            Path pathForCachedProduct = getPathForCachedProduct(partNumber);

            // Every file is checked with hasFileInCache, which reads and checksums each same-size
            // cached file, so this step may be slow for large bundles. A file name escaping the
            // product directory throws out of the stream.
            Map<Boolean, List<DownloadFile>> groupedDownloadFiles = downloadFiles.getFiles()
                .stream()
                .collect(Collectors.groupingBy(downloadFile -> hasFileInCache(downloadFile, pathForCachedProduct)));

            List<DownloadResult> cachedDownloads = new ArrayList<>();
            // groupingBy creates a key only when some file maps to it, so both lists may be null.
            // Each is replaced by an empty list here.
            List<DownloadFile> cachedDownloadFiles = groupedDownloadFiles.get(CACHED);
            if (Objects.nonNull(cachedDownloadFiles)) {
                cachedDownloads = cachedDownloadFiles.stream()
                    .map(downloadFile -> createDownloadResultFromCache(downloadFile, pathForCachedProduct))
                    .collect(Collectors.toList());
            }

            List<DownloadFile> notCachedDownloadFiles = groupedDownloadFiles.get(NOT_CACHED);
            if (Objects.isNull(notCachedDownloadFiles)) {
                notCachedDownloadFiles = new ArrayList<>();
            }

            downloadFiles.setFiles(notCachedDownloadFiles);

            CachedProductUpdateInfo cachedProductUpdateInfo = new CachedProductUpdateInfo(downloadFiles);
            // Set directly because the constructor only accepts DownloadFiles.
            cachedProductUpdateInfo.cachedDownloadResults = cachedDownloads;

            return cachedProductUpdateInfo;
        } else {
            throw new IllegalArgumentException("productUpdateInfo has nof files can not check against cache");
        }

    }


    /**
     * The packet size must parse as a long, else NumberFormatException. For an existing directory,
     * visible non-directory files are summed and the shortfall is returned, floored at 0: product
     * 1000 with 300 cached gives 700, and with 1200 cached gives 0. With no directory, the full
     * size is returned.
     */
    public long getDiffSizeBetweenCachedAndUpdateProducts(Product selectedProduct) {
        long productSize = Long.parseLong(selectedProduct.getPacketSize());
        long cachedProductSize = 0;
        long requiredProductSize = 0;

        if (hasCachedProduct(selectedProduct.getId())) {
            Path pathForCachedProduct = getPathForCachedProduct(selectedProduct.getId());
            Collection<File> files = getFileListing(pathForCachedProduct);

            if (!files.isEmpty()) {
                cachedProductSize = files
                    .stream()
                    .map(File::toPath)
                    .filter(this::isValidFile)
                    .filter(path -> !rootDirectory.equals(path))
                    .mapToLong(p -> p.toFile().length())
                    .sum();

                if (cachedProductSize < productSize) {
                    requiredProductSize = productSize - cachedProductSize;
                }
            }
        } else {
            requiredProductSize = productSize;
        }

        logger.info("product size: {}, cached product size: {}, required product size: {}", productSize, cachedProductSize, requiredProductSize);
        return requiredProductSize;
    }

    /**
     * The listing runs on the common pool, but join blocks the caller until it finishes. Each
     * immediate subdirectory of the root becomes one entry, and plain files in the root are
     * skipped. An IOException from listing gives an empty list.
     */
    public List<LocalCacheProduct> getCachedProducts() {
        if(rootDirectory == null){
            return new ArrayList<>();
        }

        return CompletableFuture.<List<LocalCacheProduct>>supplyAsync(() -> {
            try (Stream<Path> list = Files.list(rootDirectory)) {

                return list
                    .filter(Files::isDirectory)
                    .map((Path path) -> {
                        LocalCacheProduct localCacheProduct;
                        // Without a readable product file, the directory name becomes the part
                        // number and market, ntg and version become empty strings.
                        Product product = getCachedProductInfo(path);
                        long fileSize = getFileSize(path);
                        if (Objects.nonNull(product)) {
                            localCacheProduct = new LocalCacheProduct(product.getId(),product.getNtg(),product.getMarket(),product.getVersion(),fileSize);
                        } else {
                            localCacheProduct = new LocalCacheProduct(path.getFileName().toString(),"","","",fileSize);
                        }
                        return localCacheProduct;
                    })
                    .collect(Collectors.toList());
            } catch (IOException e) {
                logger.error("getCachedProducts", e);
                return new ArrayList<>();
            }
        }).join();
    }

    /**
     * Keeps cached entries with the same market and ntg and orders them by descending digit
     * version. The entry found is returned only if its number is below the product's; otherwise
     * the result is null. For example, with cached 120 and 110 and product 115, the first entry is
     * 120, so null is returned.
     */
    public LocalCacheProduct findProductPreviousVersion(final Product product) {

        List<LocalCacheProduct> cacheProducts = getCachedProducts();
        Optional<LocalCacheProduct> localCacheProduct = cacheProducts.stream().
            filter(cachedProduct -> hasPreviousVersionInCache(cachedProduct, product))
            .sorted(Comparator.comparingInt(LocalCacheProduct::getVersionNumber).reversed())
            .findAny();

        if (localCacheProduct.isPresent()) {
            if(localCacheProduct.get().getVersionNumber() < product.getVersionNumber()){
                return localCacheProduct.get();
            }
        }

        return null;
    }

    /**
     * Matches on market and ntg only. Part number and version are not compared here.
     */
    private boolean hasPreviousVersionInCache(LocalCacheProduct cachedProduct, Product product) {
        return cachedProduct.getMarket().equals(product.getMarket()) && cachedProduct.getNtg().equals(product.getNtg());
    }

    /**
     * Builds a successful result from the update's metadata (checksum, size) rather than from the
     * cached file, pointing at the file inside the product directory.
     */
    DownloadResult createDownloadResultFromCache(DownloadFile downloadFile, Path pathForCachedProduct) {
        DownloadResult downloadResult = new DownloadResult();
        downloadResult.checksum = downloadFile.getMd5Checksum();
        downloadResult.displayName = downloadFile.getFileName();
        downloadResult.fileName = downloadFile.getFileName();
        downloadResult.path = resolveInside(pathForCachedProduct, downloadFile.getFileName());
        downloadResult.fileSize = downloadFile.getFileSize();
        downloadResult.success = true;
        return downloadResult;
    }

    /**
     * Deserializes the product JSON with Jackson. A missing or unreadable file gives null, which
     * getCachedProducts replaces with a directory-name entry.
     */
    private Product getCachedProductInfo(Path pathForProduct) {

        Path cachedProductFile = pathForProduct.resolve(configurationModel.getCachedProductFileName());

        if (cachedProductFile.toFile().exists()) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                return objectMapper.readValue(cachedProductFile.toFile(), Product.class);
            } catch (IOException e) {
                logger.error("can't read {}", configurationModel.getCachedProductFileName(), e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Empties the root but keeps the root directory itself. An IOException is logged and reported
     * as false.
     */
    public boolean deleteEntireLocalCache() {
        try {
            logger.debug("delete entire local cache");
            FileUtils.cleanDirectory(rootDirectory.toFile());
            return true;
        } catch (IOException e) {
            logger.error("delete entire local cache failed", e);
            return false;
        }
    }

    /**
     * Deletes each product's directory independently, logging failures and continuing. The method
     * returns true whenever the loop completes, whether or not individual deletions failed.
     */
    public boolean deleteCachedProducts(List<LocalCacheProduct> products) {

        products.stream().forEach(localCacheProduct -> {
            try {
                logger.debug(" delete cached product {}", localCacheProduct.getPartNumber());
                Path cachedProductPath = resolveInside(rootDirectory, localCacheProduct.getPartNumber());
                FileUtils.deleteDirectory(cachedProductPath.toFile());
            } catch (IOException | IllegalArgumentException e) {
                logger.error("delete cached product failed", e);
            }
        });

        return true;
    }


    /**
     * Writes the product as JSON only when the file is absent, and write errors are logged rather
     * than thrown. The product directory must already exist, otherwise opening the stream fails
     * and is logged.
     */
    public void saveCachedProductFile(Product product) {
        if (!hasCachedMapUpdateFile(product)) {
            Path cachedProductFile = getCachedProductFile(product);
            try (OutputStream cachedMapUpdateStream = Files.newOutputStream(cachedProductFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
                ObjectMapper mapper = new ObjectMapper();
                mapper.writeValue(cachedMapUpdateStream, product);
            } catch (Exception e) {
                logger.error("error during writing cached product file to cached product directory", e);
            }
        } else {
            logger.info("cached product file ready exists");
        }
    }

    /**
     * Recursively sums lengths of visible non-directory files. Any exception, including a missing
     * directory, yields 0.
     */
    public long getFileSize(Path directory) {
        try {
            Collection<File> files = getFileListing(directory);
            return files
                .stream()
                .map(File::toPath)
                .filter(this::isValidFile)
                .filter(path -> !directory.equals(path))
                .mapToLong(p -> p.toFile().length())
                .sum();
        } catch (Exception e) {
            logger.error("error during calculate file size of garmin folder", e);
            return 0;
        }
    }

    /**
     * A file counts as cached only if it exists and passes isValid.
     */
    private boolean hasFileInCache(DownloadFile downloadFile, Path pathForMapBundle) {
        Path fileInCache = resolveInside(pathForMapBundle, downloadFile.getFileName());
        boolean hasFileInCache = Files.exists(fileInCache) && isValid(downloadFile, fileInCache);
        logger.debug("has file {} in cache? {}", downloadFile.getFileName(), hasFileInCache);
        return hasFileInCache;
    }

    /**
     * Size is compared first, so the costlier checksum is only computed for files of the expected
     * length. Any IOException counts as not cached. The logged path goes through ComandStringUtils
     * with the configuration id and root.
     */
    private boolean isValid(DownloadFile downloadFile, Path fileInCache) {
        try (SeekableByteChannel seekableByteChannel = Files.newByteChannel(fileInCache)) {
            final boolean hasSameSize = downloadFile.getFileSize().equals(seekableByteChannel.size());
            return hasSameSize && isChecksumEqualToFileInCache(downloadFile, fileInCache);
        } catch (IOException e) {
            logger.error("can't check validity of file" + ComandStringUtils.getNoPersonalInfoPath(fileInCache, configurationModel.getId(), rootDirectory.toString()), e);
            return false;
        }
    }

    /**
     * Exact string comparison with the expected MD5, so any difference in case or format counts as
     * a mismatch.
     */
    private boolean isChecksumEqualToFileInCache(DownloadFile downloadFile, Path fileInCache) throws IOException {
        String checksum = com.bi.common.utils.FileUtils.calculateChecksum(fileInCache.toFile());
        return Objects.equals(checksum, downloadFile.getMd5Checksum());
    }

    /**
     * Lists files and directories recursively, including the start directory. Hidden
     * subdirectories are neither listed nor entered, and hidden files are removed later by
     * isValidFile.
     */
    public Collection<File> getFileListing(Path directory) {
        return FileUtils.listFilesAndDirs(directory.toFile(), TrueFileFilter.TRUE, HiddenFileFilter.VISIBLE);
    }

    private boolean isNotHiddenFile(Path path) {
        return !path.toFile().isHidden();
    }

    private boolean isNotDirectory(Path path) {
        return !isDirectory(path);
    }

    private boolean isDirectory(Path path) {
        return Files.isDirectory(path);
    }

    /**
     * Used by both size sums to drop directories and hidden files.
     */
    private boolean isValidFile(Path path) {
        return isNotDirectory(path) && isNotHiddenFile(path);
    }


}
