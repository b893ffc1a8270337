package app.zone.control;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Characters a speaker or group name may not hold: they delimit the fields of the speakers'
 * name and group records.
 */
public final class IdentifierSymbols {

    public static final Set<Character> SYMBOLS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            '<', '>', '&', '"', '\'', '\\', '/', '|', ';', ':', '*', '?', '#', '%')));

    public static final Set<Character> identifierSymbols = SYMBOLS;

    private IdentifierSymbols() {
    }
}
