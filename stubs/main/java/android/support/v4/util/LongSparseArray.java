package android.support.v4.util;

/**
 * Stand-in for the support library's LongSparseArray (com.android.support:collections, which no
 * registry the build uses serves), which transitionseverywhere 1.8.1 uses: the androidx
 * LongSparseArray that replaced it, under the old name.
 */
public class LongSparseArray<E> extends androidx.collection.LongSparseArray<E> {
}
