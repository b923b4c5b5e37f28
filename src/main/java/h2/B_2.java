package h2;

import android.os.Handler;
import android.os.Looper;

/**
 * The handler that the service listeners post their work to, on the main thread.
 */
public final class B_2 extends Handler {
    public B_2() {
        super(Looper.getMainLooper());
    }
}
