package util;

import java.lang.reflect.Array;

/**
 * Array helpers shared by the whole app: joining result pages, membership, unboxing.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * A new array of {@code first}'s component type holding {@code first}'s items, then
     * {@code second}'s. A null side gives the other one.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] concat(T[] first, T[] second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        T[] joined = (T[]) Array.newInstance(first.getClass().getComponentType(), first.length + second.length);
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    /** True when the array holds an item equal to {@code value}. */
    public static boolean contains(Object[] array, Object value) {
        if (array == null) {
            return false;
        }
        for (Object item : array) {
            if (item == null ? value == null : item.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** The values of the array unboxed; null items become 0. */
    public static int[] toIntArray(Integer[] values) {
        if (values == null) {
            return new int[0];
        }
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i] == null ? 0 : values[i];
        }
        return result;
    }
}
