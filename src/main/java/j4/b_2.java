package j4;

/**
 * An incoming call: a is the API address it came from, b its call id.
 */
public final class b_2 {
    public final String a;
    public final Long b;

    public b_2(String a, Long b) {
        this.a = a;
        this.b = b;
    }
}
