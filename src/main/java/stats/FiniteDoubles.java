package stats;

abstract class FiniteDoubles {
	/** True if the value is neither infinite nor NaN. */
	static boolean isFinite(double d) {
		// Both NaN and infinities have exponent MAX_EXPONENT + 1. Zero and subnormals have a lower
		// exponent, so they count as finite.
		return Math.getExponent(d) <= Double.MAX_EXPONENT;
	}

	private static final long ONE_BITS = Double.doubleToRawLongBits(1.0);
}
