package f4;

import h2.B_2;

/**
 * A service listener: gets the code of each call state (a) and registration state (b).
 */
public interface d_2 {
    void a(int code, String message, B_2 handler);

    void b(int code, String message, B_2 handler);
}
