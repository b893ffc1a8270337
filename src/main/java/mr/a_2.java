package mr;

import java.lang.reflect.Array;

/**
 * Array helpers (the minified ArrayUtils-style helper the code calls).
 */
public final class a_2 {

    private a_2() {
    }

    /** A new array holding the elements of both arrays in order; a null side counts as empty. */
    public static <T> T[] a(T[] first, T... second) {
        if (first == null) {
            return second == null ? null : second.clone();
        }
        if (second == null) {
            return first.clone();
        }
        @SuppressWarnings("unchecked")
        T[] joined = (T[]) Array.newInstance(first.getClass().getComponentType(), first.length + second.length);
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    /** A new array without the element at index. */
    public static <T> T[] h(T[] array, int index) {
        if (array == null || index < 0 || index >= array.length) {
            throw new IndexOutOfBoundsException("Index: " + index);
        }
        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length - 1);
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    /** A new array without the first occurrence of element; a copy when it is absent. */
    public static <T> T[] i(T[] array, Object element) {
        if (array == null) {
            return null;
        }
        for (int k = 0; k < array.length; k++) {
            if (element == null ? array[k] == null : element.equals(array[k])) {
                return h(array, k);
            }
        }
        return array.clone();
    }
}
