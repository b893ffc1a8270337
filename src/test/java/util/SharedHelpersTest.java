package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of the string and array helpers every list screen relies on. */
public class SharedHelpersTest {

    @Test
    public void namesNeedMoreThanWhiteSpace() {
        assertFalse(StringUtils.isValidName("   "));
        assertFalse(StringUtils.isValidName(null));
        assertTrue(StringUtils.isValidName(" Den "));
        assertTrue(StringUtils.isEmpty(""));
        assertFalse(StringUtils.isBlank(" x "));
    }

    @Test
    public void concatKeepsOrderTypeAndNullSides() {
        String[] first = {"a", "b"};
        String[] joined = ArrayUtils.concat(first, new String[]{"c"});
        assertArrayEquals(new String[]{"a", "b", "c"}, joined);
        assertSame(String[].class, joined.getClass());
        assertSame(first, ArrayUtils.concat(first, null));
        assertTrue(ArrayUtils.contains(joined, "c"));
        assertFalse(ArrayUtils.contains(null, "c"));
    }
}
