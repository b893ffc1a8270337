package android.support.v4.util;

/**
 * Stand-in for the support library's SimpleArrayMap (com.android.support:collections, which no
 * registry the build uses serves), as transitionseverywhere 1.8.1 names it: that library only
 * hands its ArrayMaps to ArrayMap's copy constructor under this type.
 */
public interface SimpleArrayMap {
}
