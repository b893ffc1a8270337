/*
 * Band labels; RouterInformation.detectBand picks one by frequency, UNKNOWN outside both ranges.
 */
package garrabex.setup;

public enum WifiBand {
    UNKNOWN,
    GHZ_2_4,
    GHZ_5
}
