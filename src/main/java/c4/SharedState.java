package c4;

import U2.SharedPreferenceManager;

import f4.ServiceListener;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.linphone.core.Core;
import org.linphone.core.RegistrationState;

/**
 * The calling component's shared state.
 */
public final class SharedState {
    /** The Linphone Core that CallService created. */
    public static Core core;
    /** The service listeners that get each call and registration state. */
    public static ArrayList<ServiceListener> serviceListeners = new ArrayList<>();
    /** The shared-preference manager. */
    public static SharedPreferenceManager sharedPreferenceManager;
    /** The last registration state. */
    public static RegistrationState registrationState;
    /** Set while a registration is under way. */
    public static AtomicBoolean registering = new AtomicBoolean(false);
}
