package com.galbenia.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.galbenia.persist.assets.AssetGroupInfo;
import org.galbenia.persist.assets.AssetInfo;

/**
 * Utility class to attach assets from a directory to an existing ConfigInfo object.
 * This class can be used as a standalone command-line utility or as a library.
 */
public class AssetAttacher {

    /**
     * Shared by load and save so both use the same settings, and NON_NULL keeps unset fields out
     * of the rewritten config file.
     */
    private final ObjectMapper objectMapper;

    public AssetAttacher() {
        this.objectMapper = new ObjectMapper()
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * Command-line interface for the asset attacher.
     *
     * @param args Command line arguments:
     *             args[0] - Path to the ConfigInfo JSON file
     *             args[1] - Path to the directory containing assets
     *             args[2] - Base URL Path to prepend to all asset URLs in the generated AssetGroup
     *             args[3] - Name of the AssetGroup to create and add to the ConfigInfo
     *
     *             A single AssetGroup will be created from the assets in the directory (not recursive)
     */
    public static void main(String[] args) {
        if (args.length != 4) {
            System.err.println("Usage: java AssetAttacher <config-file> <assets-directory> <url-prefix> <asset-group-name>");
            System.err.println("Example: java AssetAttacher config.json /path/to/assets https://cdn.example.com/ my-assets");
            System.exit(1);
        }

        String configFile = args[0];
        String assetsDirectory = args[1];
        String urlPrefix = args[2];
        String assetGroupName = args[3];

        AssetAttacher attacher = new AssetAttacher();
        try {
            attacher.attachAssets(configFile, assetsDirectory, urlPrefix, assetGroupName);
            System.out.println("Assets successfully attached to configuration!");
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Attach all files in the specified directory as assets to the ConfigInfo.
     *
     * @param configFilePath Path to the ConfigInfo JSON file
     * @param assetsDirectoryPath Path to the directory containing assets
     * @param urlPrefix Base URL Path to prepend to all asset URLs
     * @param assetGroupName Name of the AssetGroup to create
     * @throws IOException if file operations fail
     */
    public void attachAssets(String configFilePath, String assetsDirectoryPath,
                           String urlPrefix, String assetGroupName) throws IOException {

        // Load existing ConfigInfo
        ConfigInfo configInfo = loadConfigInfo(configFilePath);

        // Create AssetGroup from directory
        AssetGroupInfo assetGroup = createAssetGroupFromDirectory(
                assetsDirectoryPath, urlPrefix, assetGroupName);

        // Add the AssetGroup to ConfigInfo
        List<AssetGroupInfo> assetGroups = configInfo.getAssetGroups();
        // A config file with no asset group list deserializes to null here, so a list is created
        // and attached before the append.
        if (assetGroups == null) {
            assetGroups = new ArrayList<>();
            configInfo.setAssetGroups(assetGroups);
        }
        // Appends without checking names, so running twice with the same group name leaves two
        // groups of that name in the file.
        assetGroups.add(assetGroup);

        // Write the updated ConfigInfo back to file
        saveConfigInfo(configInfo, configFilePath);
    }

    /**
     * Load a ConfigInfo object from a JSON file.
     *
     * @param configFilePath Path to the ConfigInfo JSON file
     * @return The loaded ConfigInfo object
     * @throws IOException if file reading or JSON parsing fails
     */
    private ConfigInfo loadConfigInfo(String configFilePath) throws IOException {
        File configFile = new File(configFilePath);
        if (!configFile.exists()) {
            throw new IOException("Config file not found: " + configFilePath);
        }

        // Any field in the file that ConfigInfo cannot map makes this throw, and then nothing is
        // written back.
        return objectMapper.readValue(configFile, ConfigInfo.class);
    }

    /**
     * Create an AssetGroup from all files in a directory (non-recursive).
     *
     * @param directoryPath Path to the directory containing the assets
     * @param urlPrefix Base URL Path to prepend to all asset URLs
     * @param groupName Name of the AssetGroup to create
     * @return The created AssetGroupInfo object
     * @throws IOException if file system operations fail
     */
    private AssetGroupInfo createAssetGroupFromDirectory(String directoryPath,
                                                       String urlPrefix,
                                                       String groupName) throws IOException {
        Path directory = Paths.get(directoryPath);
        // Checked before building anything, so a bad directory fails the whole run rather than
        // yielding an empty group.
        if (!Files.exists(directory) || !Files.isDirectory(directory)) {
            throw new IOException("Directory not found or not a directory: " + directoryPath);
        }

        AssetGroupInfo assetGroup = new AssetGroupInfo();
        assetGroup.setName(groupName);
        assetGroup.setVersion("1.0.0"); // Default version

        Map<String, AssetInfo> assets = new HashMap<>();

        // Walk through all regular files in the directory (non-recursive)
        try (Stream<Path> files = Files.walk(directory, 1)) {
            // Depth 1 limits the walk to direct children, and the directory itself is skipped
            // because it is not a regular file.
            files.filter(Files::isRegularFile)
                    .forEach(file -> {
                        // A file that cannot be read or hashed is skipped with a warning, so one
                        // bad file does not stop the group from being built.
                        try {
                            AssetInfo asset = createAssetFromFile(file, urlPrefix);
                            // Keyed by file name, which is unique within one directory, so entries
                            // never overwrite each other.
                            assets.put(asset.getName(), asset);
                        } catch (Exception e) {
                            System.err.println("Warning: Could not process file " +
                                    file.getFileName() + ": " + e.getMessage());
                        }
                    });
        }

        assetGroup.setAssets(assets);

        // An empty group is still returned and saved; this only warns.
        if (assets.isEmpty()) {
            System.out.println("Warning: No files found in directory: " + directoryPath);
        } else {
            System.out.println("Found " + assets.size() + " files in directory");
        }

        return assetGroup;
    }

    /**
     * Create an AssetInfo object from a file.
     *
     * @param filePath Path to the file
     * @param urlPrefix Base URL Path to prepend to the asset URL
     * @return The created AssetInfo object
     * @throws IOException if file operations fail
     */
    private AssetInfo createAssetFromFile(Path filePath, String urlPrefix) throws IOException {
        AssetInfo asset = new AssetInfo();

        // Set asset name to the file name
        String fileName = filePath.getFileName().toString();
        asset.setName(fileName);

        // Generate the asset URL
        String normalizedPrefix = urlPrefix.endsWith("/") ? urlPrefix : urlPrefix + "/";
        asset.setUrl(normalizedPrefix + fileName);

        // Get file size
        long size = Files.size(filePath);
        asset.setSize(size);

        // Calculate MD5 hash
        String md5Hash = calculateMD5(filePath);
        asset.setMd5(md5Hash);

        return asset;
    }

    /**
     * Calculate the MD5 hash of a file.
     *
     * @param filePath Path to the file
     * @return MD5 hash as a hexadecimal string
     * @throws IOException if file reading fails
     */
    private String calculateMD5(Path filePath) throws IOException {
        try {
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");

            try (FileInputStream fis = new FileInputStream(filePath.toFile())) {
                // Reads in 8 KB chunks so large files never need to fit in memory.
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    md5Digest.update(buffer, 0, bytesRead);
                }
            }

            byte[] hashBytes = md5Digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                // Two lowercase hex digits per byte, so the 16-byte digest always becomes 32
                // characters, leading zeros included.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            // Rethrown as IOException so callers handle a single exception type.
            throw new IOException("MD5 algorithm not available", e);
        }
    }

    /**
     * Save the ConfigInfo object back to a JSON file.
     *
     * @param configInfo The ConfigInfo object to save
     * @param configFilePath Path to the output file
     * @throws IOException if file writing or JSON serialization fails
     */
    private void saveConfigInfo(ConfigInfo configInfo, String configFilePath) throws IOException {
        // Overwrites the original file in place, so a failure partway through serialization can
        // leave it truncated.
        objectMapper.writerWithDefaultPrettyPrinter()
                .writeValue(new File(configFilePath), configInfo);
    }
}
