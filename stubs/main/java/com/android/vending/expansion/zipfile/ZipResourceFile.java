package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the Google Play APK expansion zip library (no registry serves it): the entries of an expansion
 * (.obb, a zip) file and their contents, read with java.util.zip.
 */
public class ZipResourceFile {

    public static final class ZipEntryRO {
        public final String mZipFileName;
        public final String mFileName;
        public final long mCRC32;
        public final long mCompressedLength;
        public final long mUncompressedLength;

        ZipEntryRO(String zipFileName, ZipEntry entry) {
            mZipFileName = zipFileName;
            mFileName = entry.getName();
            mCRC32 = entry.getCrc();
            mCompressedLength = entry.getCompressedSize();
            mUncompressedLength = entry.getSize();
        }

        public String getZipFileName() {
            return mZipFileName;
        }
    }

    private final String zipFileName;

    public ZipResourceFile(String zipFileName) throws IOException {
        this.zipFileName = zipFileName;
        new ZipFile(zipFileName).close();
    }

    public ZipEntryRO[] getAllEntries() throws IOException {
        List<ZipEntryRO> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zipFileName)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (!entry.isDirectory()) {
                    entries.add(new ZipEntryRO(zipFileName, entry));
                }
            }
        }
        return entries.toArray(new ZipEntryRO[0]);
    }

    /** The entry's contents; closing the stream closes the file. */
    public InputStream getInputStream(String assetPath) throws IOException {
        final ZipFile zip = new ZipFile(zipFileName);
        ZipEntry entry = zip.getEntry(assetPath);
        if (entry == null) {
            zip.close();
            return null;
        }
        return new java.io.FilterInputStream(zip.getInputStream(entry)) {
            @Override
            public void close() throws IOException {
                super.close();
                zip.close();
            }
        };
    }
}
