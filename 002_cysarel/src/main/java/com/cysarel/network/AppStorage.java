package com.cysarel.network;

import java.io.File;

/**
 * The folder that ad files are cached in. Its path is empty when it cannot be made.
 */
public class AppStorage {

    private static AppStorage instance;

    private String rootPath;
    private String storagePath;

    private AppStorage() {
    }

    /**
     * A null path keeps the path given before.
     */
    public static synchronized AppStorage getInstance(String rootPath) {
        if (instance == null) {
            instance = new AppStorage();
        }
        if (rootPath != null) {
            instance.rootPath = rootPath;
        }
        return instance;
    }

    public void initialize() {
        File dir = new File(rootPath, "cysarel");
        storagePath = (dir.isDirectory() || dir.mkdirs()) ? dir.getPath() : "";
    }

    public String getStoragePath() {
        return storagePath;
    }
}
