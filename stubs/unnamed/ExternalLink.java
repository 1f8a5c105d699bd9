package unnamed;

/**
 * Stand-in for the carrier's "more games" link library, which can't be had.
 * init() reads the link from the MIDlet's settings in the real library; here there is none,
 * so url stays empty and the game shows no link.
 */
public class ExternalLink {
    public static String url = "";

    public static void init() {
        url = "";
    }
}
