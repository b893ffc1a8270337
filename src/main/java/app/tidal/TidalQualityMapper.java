package app.tidal;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.tidal.TidalSoundQuality;

public abstract class TidalQualityMapper {

  /**
   * Convenience method that converts the given Tidal {@link TidalSoundQuality} value into the value of the appropriate Drawable
   * resource.
   * @param soundQuality A {@link TidalSoundQuality} value.
   * @return Value of the appropriate Drawable resource corresponding to the given {@link TidalSoundQuality}. The value
   * will be -1 for an invalid drawable resource.
   */
  public static int toQualityCode(TidalSoundQuality soundQuality) {
    // Switching on a null value throws NullPointerException. HI_RES and LOSSLESS share the HD
    // icon; any other quality gives -1.
    switch (soundQuality) {
      case HI_RES:
      case LOSSLESS:
        return R.drawable.ecosystem_icon_hd;
      default:
        return -1;
    }
  }
}
