package com.solrovia.garrabex.update;

import android.content.Context;

import expansion.ExpansionFiles;

/**
 * Checks whether the app's expansion files have been downloaded.
 */
public abstract class ExpansionFileVerifier {
    /**
     * Both files share one version code. verifyExpansions requires every entry to pass, so adding
     * an entry here makes that file required.
     */
    static final ExpansionFileSpec expansions[] = new ExpansionFileSpec[] {
            new ExpansionFileSpec(true, 8711491, 161615693L),
            new ExpansionFileSpec(false, 8711491, 44495100L)
    };

    /**
     * Determines if the specified expansion files have been downloaded.
     *
     * @param context a Context.
     * @return True if the expansion files have been downloaded. False if the expansion files have not been downloaded.
     */
    public static boolean verifyExpansions(Context context) {
        // Returns false at the first file that fails, so later entries are not checked. An empty
        // array would return true.
        for (ExpansionFileSpec specSet : expansions) {
            String fileName = ExpansionFiles.getFileName(context, specSet.isMainExpansion, specSet.versionCode);
            // Passes the expected size in bytes from the spec, so a changed file size must be
            // updated in the table above.
            boolean hasFile = ExpansionFiles.verify(context, fileName, specSet.fileSize, false);
            if (!hasFile) {
                return false;
            }
        }
        return true;
    }

    /**
     * A class that holds the information about a particular expansion file.
     */
    static class ExpansionFileSpec {
        final boolean isMainExpansion;
        final int versionCode;
        final long fileSize;

        /**
         * Creates a new {@code ExpansionFileSpec} with the expansion file info.
         *
         * @param isMainExpansion True if this is the main expansion file. False if this is the patch expansion file.
         * @param versionCode the version code of the expansion file.
         * @param fileSize the size of the expansion file in bytes.
         */
        ExpansionFileSpec(boolean isMainExpansion, int versionCode, long fileSize) {
            this.isMainExpansion = isMainExpansion;
            this.versionCode = versionCode;
            this.fileSize = fileSize;
        }
    }
}
