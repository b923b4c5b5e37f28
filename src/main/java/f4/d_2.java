package f4;

import android.os.Handler;

/**
 * A service listener: gets the code of each call state (a) and registration state (b).
 */
public interface d_2 {
    void a(int code, String message, Handler handler);

    void b(int code, String message, Handler handler);
}
