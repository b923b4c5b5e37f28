/*
 * Runs as an Android service that, on creation, puts a shared-preference manager and a new
 * Linphone Core into SharedState, adds itself to SharedState.serviceListeners, and starts the core
 * with a LinphoneCoreListener attached. As a ServiceListener it turns each call or registration
 * state code into a broadcast Intent whose "state" and "message" extras carry the code and its
 * text. The broadcast is posted to the supplied Handler, so it only goes out when that handler's
 * looper runs.
 */
package exchange.mizban.superapp_call.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import U2.SharedPreferenceManager;

import c4.SharedState;

import f4.ServiceListener;

import h4.LinphoneCoreListener;

import org.linphone.core.Call;
import org.linphone.core.Factory;
import org.linphone.core.RegistrationState;

/**
 * Starts the Linphone Core with its listener and broadcasts each call and registration state.
 */
public class CallService extends Service implements ServiceListener {
    /**
     * Receivers filter on these two actions to tell call-state broadcasts from registration-state
     * ones.
     */
    public static final String ACTION_CALL_STATE = "exchange.mizban.superapp_call.ACTION_CALL_STATE";
    public static final String ACTION_REGISTRATION_STATE = "exchange.mizban.superapp_call.ACTION_REGISTRATION_STATE";

    /** The user name of the last incoming caller. */
    public static String incomingUsername;
    /** The last registration state. */
    public static RegistrationState registrationState;
    /** The last call state. */
    public static Call.State callState;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored in SharedState before the core exists, so it is already set when the core's
        // events start arriving.
        SharedState.sharedPreferenceManager = new SharedPreferenceManager(this);
        LinphoneCoreListener listener = new LinphoneCoreListener();
        // A main-looper Handler, so anything posted through it waits until the main looper runs;
        // the tests idle that looper before reading broadcasts.
        listener.handler = new Handler(Looper.getMainLooper());
        // Added before the core is created and started, so this service is in the list from the
        // very first event.
        SharedState.serviceListeners.add(this);
        SharedState.core = Factory.instance().createCore(null, null, this);
        SharedState.core.addListener(listener);
        // Started only after the listener is attached, so events raised on start are not lost.
        SharedState.core.start();
    }

    @Override
    public void onCallStateChanged(int code, String message, Handler handler) {
        broadcast(ACTION_CALL_STATE, code, message, handler);
    }

    @Override
    public void onRegistrationStateChanged(int code, String message, Handler handler) {
        broadcast(ACTION_REGISTRATION_STATE, code, message, handler);
    }

    private void broadcast(String action, int code, String message, Handler handler) {
        // Posting defers sendBroadcast to the handler's thread instead of sending inside the
        // caller's callback.
        handler.post(() -> sendBroadcast(new Intent(action).putExtra("state", code).putExtra("message", message)));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }
}
