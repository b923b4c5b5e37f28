package u;

/**
 * Codes of enum values.
 */
public final class EnumCodes {
    /**
     * The codes of an enum of n values: ordinal k gives code k + 1, so 0 stays free for no value.
     */
    public static int[] codes(int n) {
        int[] codes = new int[n];
        for (int k = 0; k < n; k++) {
            codes[k] = k + 1;
        }
        return codes;
    }
}
