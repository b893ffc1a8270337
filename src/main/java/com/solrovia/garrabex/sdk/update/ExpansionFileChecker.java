package com.solrovia.garrabex.sdk.update;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import app.ui.DataLoader;

/**
 * Checks in the background that the speaker update files are on the phone: in the app's assets, or, for a build that
 * ships them in a Play expansion file, the patch expansion file of the given version under Android/obb/&lt;package&gt;.
 * The result is true when they are.
 */
public class ExpansionFileChecker extends DataLoader {
    private static final String[] UPDATE_FILES = {"playcast.zip", "system5.zip", "gc4a5.zip"};

    private final AssetManager assetManager;
    private final String packageName;
    private final boolean usingExpansionFile;
    private final int patchExpansionFileVersion;

    public ExpansionFileChecker(Context context, AssetManager assetManager, String packageName, boolean usingExpansionFile,
                                int patchExpansionFileVersion) {
        super(context);
        this.assetManager = assetManager;
        this.packageName = packageName;
        this.usingExpansionFile = usingExpansionFile;
        this.patchExpansionFileVersion = patchExpansionFileVersion;
    }

    @Override
    public String getLogTag() {
        return "ExpansionFileChecker";
    }

    @Override
    public Boolean loadInBackground() {
        if (usingExpansionFile) {
            // Where GarraBexUpdateSingleton reads the expansion files from.
            File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
            return new File(obbDir, "patch." + patchExpansionFileVersion + "." + packageName + ".obb").isFile();
        }
        for (String fileName : UPDATE_FILES) {
            try {
                assetManager.open(fileName).close();
            } catch (IOException e) {
                UpdateLog.logInfo("ExpansionFileChecker", "loadInBackground - update file missing from assets: " + fileName);
                return false;
            }
        }
        return true;
    }
}
