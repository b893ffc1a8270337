package expansion;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Stand-in for the Google Play APK expansion downloader library (no registry serves it): the names and places of an
 * app's expansion files, main.&lt;version&gt;.&lt;package&gt;.obb and patch.&lt;version&gt;.&lt;package&gt;.obb under
 * Android/obb/&lt;package&gt; of the shared storage.
 */
public class ExpansionFiles {

    public static String getFileName(Context context, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    public static String getSaveFilePath(Context context) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + context.getPackageName();
    }

    /** True when the file is there with the given size; a file of another size is deleted when asked. */
    public static boolean verify(Context context, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(getSaveFilePath(context), fileName);
        if (!file.exists()) {
            return false;
        }
        if (file.length() == fileSize) {
            return true;
        }
        if (deleteFileOnMismatch) {
            file.delete();
        }
        return false;
    }
}
