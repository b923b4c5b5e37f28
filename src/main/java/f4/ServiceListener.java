package f4;

import android.os.Handler;

/**
 * A service listener: gets the code of each call state and registration state.
 */
public interface ServiceListener {
    void onCallStateChanged(int code, String message, Handler handler);

    void onRegistrationStateChanged(int code, String message, Handler handler);
}
