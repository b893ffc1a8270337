package download;

import com.solrovia.garrabex.R;

/**
 * Holds the ids of the drawables that the app download service reads through this class by name.
 */
public abstract class DownloadDrawables {

    public static int logo = R.drawable.logo;
    public static int notification_small = R.drawable.notification_small;
}
