package android.support.v4.util;

/**
 * Stand-in for the support library's ArrayMap (com.android.support:collections, which no registry
 * the build uses serves), which transitionseverywhere 1.8.1 uses: the androidx ArrayMap that
 * replaced it, under the old name.
 */
public class ArrayMap<K, V> extends androidx.collection.ArrayMap<K, V> implements SimpleArrayMap {

    public ArrayMap() {
    }

    public ArrayMap(SimpleArrayMap map) {
        super((androidx.collection.SimpleArrayMap<K, V>) map);
    }
}
