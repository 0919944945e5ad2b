package blackboard.platform.gradebook2;

/**
 * Contains rounding utilities for gradebook scores.
 */
@Deprecated
public final class Rounder {

    /**
     * Marking the public default ctor as private closes the class due to the enclosed static method being
     * 'util' style, discouraging the instantiation of the class.
     */
    @Deprecated
    private Rounder() {
    }

    /**
     * Rounds a double to two decimal places.
     *
     * @param score score
     * @return the rounded score
     */
    @Deprecated
    public static double round(double score) {
        // The score is scaled by 100, rounded to the nearest long, then scaled back. Math.round
        // rounds half up, so 2.345 becomes 2.35 only if 234.5 is represented exactly; binary
        // doubles may land just below and give 2.34. Negative halves round toward positive
        // infinity, so -1.005 can become -1.0 rather than -1.01.
        return Math.round(100.0 * score) / 100.0;
    }

    /**
     * Rounds a double to three decimal places.
     *
     * @param score score
     * @return the rounded score
     */
    @Deprecated
    public static double round3(double score) {
        // Same method with a scale of 1000: 1.2345 becomes 1.235, or 1.234 if the product falls
        // just under the half.
        return Math.round(1000.0 * score) / 1000.0;
    }

    /**
     * Rounds a double to four decimal places.
     *
     * @param score score
     * @return the rounded score
     */
    @Deprecated
    public static double round4(double score) {
        // Same method with a scale of 10000: 0.123456 becomes 0.1235.
        return Math.round(10000.0 * score) / 10000.0;
    }

    /**
     * Rounds a double to five decimal places.
     *
     * @param score score
     * @return the rounded score
     */
    @Deprecated
    public static double round5(double score) {
        // Same method with a scale of 100000. A score above about 9.2e13 overflows the long range
        // that Math.round clamps to, so the result is wrong at that size.
        return Math.round(100000.0 * score) / 100000.0;
    }

}
