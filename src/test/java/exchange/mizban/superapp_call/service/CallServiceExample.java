/*
 * Plays one short session against CallService under Robolectric: it sets the service up, then
 * calls each core listener directly with an incoming call from alice, that call's release and a
 * successful registration. It then runs the main looper and prints CallService's static call
 * fields and every broadcast with its state code and message.
 */
package exchange.mizban.superapp_call.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import c4.SharedState;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.CoreListener;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric hosts CallService, then this plays the SIP network through the core's
 * listeners and prints what the service made of it.
 */
@RunWith(RobolectricTestRunner.class)
public class CallServiceExample {
    @Test
    public void run() {
        Robolectric.setupService(CallService.class);
        // The call log's start date is in seconds, so the milliseconds clock is divided by 1000.
        Call call = new Call(new Address("alice", "sip:alice@example.org"), new CallLog(System.currentTimeMillis() / 1000));
        ProxyConfig proxy = new ProxyConfig(new Address("me", "sip:me@example.org"));
        // Iterates over a copy, so a listener that adds or removes listeners during a callback
        // cannot break the loop.
        for (CoreListener listener : new ArrayList<>(SharedState.core.listeners)) {
            listener.onCallStateChanged(SharedState.core, call, Call.State.IncomingReceived, "Incoming call");
            listener.onCallStateChanged(SharedState.core, call, Call.State.Released, "Call released");
            listener.onRegistrationStateChanged(SharedState.core, proxy, RegistrationState.Ok, "Registration successful");
        }
        // The broadcasts were only posted to the main looper; without idling it, the list printed
        // below would be empty.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("CallService.incomingUsername = " + CallService.incomingUsername
                + ", registrationState = " + CallService.registrationState + ", callState = " + CallService.callState);
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // A state of 0 here means the intent carried no "state" extra.
            System.out.println("broadcast " + intent.getAction() + " state=" + intent.getIntExtra("state", 0)
                    + " message=" + intent.getStringExtra("message"));
        }
    }
}
