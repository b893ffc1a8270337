package com.solrovia.garrabex.sdk.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Copies one update file out of the Play expansion file (an uncompressed zip, .obb) into a directory.
 */
class ExpansionFileExtractor {

    /**
     * Extracts the entry fileName of the expansion file at obbPath to outputDir/newFileName. Failures are logged; the
     * target is then missing or incomplete.
     */
    void extractFile(String obbPath, String outputDir, String fileName, String newFileName) {
        try (ZipFile obb = new ZipFile(obbPath)) {
            ZipEntry entry = obb.getEntry(fileName);
            if (entry == null) {
                UpdateLog.logInfo("ExpansionFileExtractor", "extractFile - " + fileName + " not in " + obbPath);
                return;
            }
            byte[] buffer = new byte[8192];
            try (InputStream in = obb.getInputStream(entry);
                 OutputStream out = new FileOutputStream(new File(outputDir, newFileName))) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            UpdateLog.logError("ExpansionFileExtractor", "extractFile - " + obbPath, e);
        }
    }
}
