package stats;

import com.google.common.base.Preconditions;

import java.util.Iterator;

/**
 * Methods to calculate the mean of a sequence of values, avoiding problems with overflow or underflow.
 *
 */
public abstract class Means {
	
	
	/**
	 * Rejects NaN and both infinities, so one bad element cannot turn the whole running mean into
	 * NaN or infinity.
	 */
	private static double requireFinite(double x) {
		Preconditions.checkArgument(FiniteDoubles.isFinite(x));
		return x;
	}

	private static final double LN2 = Math.log(2);

	public static double meanOfIterable(Iterable values) {
        return meanOfIterator(values.iterator());
    }

    /**
     * Needs at least one element, and every element must be a Number, otherwise the cast throws
     * ClassCastException. The mean stays near the size of the values, so no large sum builds up.
     * Example with 2, 4 and 9: the mean goes 2, then 3, then 3 + (9 - 3) / 3 = 5.
     */
    public static double meanOfIterator(Iterator values) {
        Preconditions.checkArgument(values.hasNext(), "Cannot take mean of 0 values");
        double mean = requireFinite(((Number) values.next()).doubleValue());
        long count = 1;
        // Running mean: each new value moves the mean by its distance divided by the count so far.
        while (values.hasNext()) {
            double value = requireFinite(((Number) values.next()).doubleValue());
            count++;
            mean += (value - mean) / count;
        }
        return mean;
    }

    /**
     * Longs need no finiteness check. Each value is converted to double, so longs above 2^53 lose
     * precision.
     */
    public static double meanOfLongs(long... values) {
        Preconditions.checkArgument(values.length > 0, "Cannot take mean of 0 values");
        double mean = values[0];
        long count = 1;
        for (int i = 1; i < values.length; i++) {
            count++;
            mean += (values[i] - mean) / count;
        }
        return mean;
    }

    // n! for n = 0, 16, 32, ..., 160
    static final double[] VALUES_TABLE = {
        1.0,
        2.0922789888E13,
        2.631308369336935E35,
        1.2413915592536073E61,
        1.2688693218588417E89,
        7.156945704626381E118,
        9.916779348709496E149,
        1.974506857221074E182,
        3.856204823625804E215,
        5.5502938327393044E249,
        4.7147236359920616E284
    };
}
