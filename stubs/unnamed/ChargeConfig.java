package unnamed;

/**
 * Billing stand-in for the carrier's charge SDK settings, which can't be had.
 * threshold is the count at which a charge counts as already bought; readCount tells how many
 * charges went through. Nothing is ever bought here: threshold stays 0 and the count 0,
 * unless a test's own call changes them.
 */
public class ChargeConfig {
    public static int threshold = 0;
    static int count = 0;

    public static String readCount(boolean increment) {
        if (increment) {
            count++;
        }
        return String.valueOf(count);
    }
}
