package unnamed;

/**
 * Stand-in for the carrier's SMS billing service, which can't be had.
 * send() answers the result code of one charge request (4 = paid). Nothing is sent here:
 * every request answers unpaid, unless a test's own call to setPaid(true) makes it answer paid.
 */
public class SmsBilling {
    public static final int PAID = 4;
    public static final int UNPAID = 5;
    private static boolean paid = false;

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static int send(int featureId, int lineCount) {
        return paid ? PAID : UNPAID;
    }
}
