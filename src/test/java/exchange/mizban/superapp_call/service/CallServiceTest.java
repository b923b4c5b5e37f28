/*
 * Exercises CallService under Robolectric by creating it as the app does, then calling the core's
 * listeners directly with call and registration events. Each test starts from cleared static state
 * and checks some of the following: CallService's static fields, the broadcasts once the main
 * looper runs, the preference keys for the registration failure count and the last try time, the
 * core's accounts, auth infos, reachability and refresh count, and the HTTP requests a local
 * server receives. Broadcast state codes are expected to be the enum ordinal plus one.
 */
package exchange.mizban.superapp_call.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import c4.SharedState;

import com.sun.net.httpserver.HttpServer;

import f4.ServiceListener;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Account;
import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts CallService as the program does and plays the SIP network through the core's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
    private Core core;
    private SharedPreferences preferences;

    @Before
    public void start() {
        // Static fields outlive a single test; without this clear, services from earlier tests
        // would stay in the list and add their own broadcasts.
        SharedState.serviceListeners.clear();
        SharedState.registrationState = null;
        SharedState.registering.set(false);
        CallService.incomingUsername = null;
        // Runs onCreate, which replaces SharedState.core with a fresh Core, so each test reads the
        // core only after this call.
        Robolectric.setupService(CallService.class);
        core = SharedState.core;
        preferences = SharedState.sharedPreferenceManager.preferences;
    }

    private void calls(Call.State state, String message) {
        Call call = new Call(new Address("alice", "sip:alice@example.org"), new CallLog(1L));
        // Iterates over a copy, so listeners added during a callback do not break the loop.
        for (CoreListener listener : new ArrayList<>(core.listeners)) {
            listener.onCallStateChanged(core, call, state, message);
        }
    }

    private void registers(RegistrationState state, String message) {
        ProxyConfig proxy = new ProxyConfig(new Address("me", "sip:me@example.org"));
        for (CoreListener listener : new ArrayList<>(core.listeners)) {
            listener.onRegistrationStateChanged(core, proxy, state, message);
        }
    }

    private void lastTry(long secondsAgo) {
        // Stores a time in milliseconds; for example, lastTry(61) writes the current time minus
        // 61000.
        preferences.edit().putLong("LAST_TRY_SIP_REGISTER", System.currentTimeMillis() - secondsAgo * 1000).commit();
    }

    private int failures() {
        return preferences.getInt("NUM_OF_SIP_REGISTER_TRY_FAILURE", 0);
    }

    /** The codes broadcast with the action, once the main looper has run the posts. */
    private List<Integer> broadcasts(String action) {
        // Runs the posted broadcasts first; calling this again is harmless, and intents already
        // sent stay in the list.
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> codes = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                codes.add(intent.getIntExtra("state", 0));
            }
        }
        return codes;
    }

    @Test
    public void callStatesAreRecordedAndBroadcast() {
        calls(Call.State.IncomingReceived, "Incoming call");
        // Checked before the looper runs, so these fields must be set during the event itself,
        // unlike the broadcast.
        assertEquals(Call.State.IncomingReceived, CallService.callState);
        assertEquals("alice", CallService.incomingUsername);
        shadowOf(Looper.getMainLooper()).idle();
        Intent incoming = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("Incoming call", incoming.getStringExtra("message"));

        calls(Call.State.Released, "Call released");
        assertEquals(Call.State.Released, CallService.callState);
        // Ordinal plus one: IncomingReceived is ordinal 1, giving 2, and Released is ordinal 19,
        // giving 20.
        assertEquals(List.of(2, 20), broadcasts(CallService.ACTION_CALL_STATE));
    }

    @Test
    public void failuresAreCountedUntilOkAndTheEleventhClearsTheAccounts() {
        core.addAccount(new Account());
        core.addAuthInfo(new AuthInfo());
        // A try 5 seconds ago keeps the failures counting up instead of restarting.
        lastTry(5);
        for (int i = 0; i < 10; i++) {
            registers(RegistrationState.Failed, "Service unavailable");
        }
        assertEquals(10, failures());
        // After ten failures the account is still there.
        assertEquals(1, core.getAccountList().length);

        // The eleventh failure removes every account and auth info.
        registers(RegistrationState.Failed, "Service unavailable");
        assertEquals(11, failures());
        assertEquals(0, core.getAccountList().length);
        assertEquals(0, core.getAuthInfoList().length);

        registers(RegistrationState.Ok, "Registration successful");
        assertEquals(0, failures());
        // A default of 0 means the key was absent, so a value above 0 shows that Ok wrote a time.
        assertTrue(preferences.getLong("LAST_SIP_REGISTER_OK", 0) > 0);
        List<Integer> codes = broadcasts(CallService.ACTION_REGISTRATION_STATE);
        // Eleven Failed broadcasts plus one Ok: 12 in all. The last two are Failed (ordinal 4,
        // code 5) and Ok (ordinal 2, code 3).
        assertEquals(12, codes.size());
        assertEquals(List.of(5, 3), codes.subList(10, 12));
        assertEquals(RegistrationState.Ok, CallService.registrationState);
    }

    @Test
    public void failureCountRestartsAfterAMinuteWithoutATry() {
        // Starts from a count of 7; after a try 61 seconds ago the next failure gives 1, not 8.
        preferences.edit().putInt("NUM_OF_SIP_REGISTER_TRY_FAILURE", 7).commit();
        lastTry(61);
        registers(RegistrationState.Failed, "Service unavailable");
        assertEquals(1, failures());
    }

    @Test
    public void ioErrorResetsTheTransport() {
        List<Boolean> reachability = new ArrayList<>();
        // A dynamic proxy implements every CoreListener method and returns null for each of them,
        // recording only the reachability flag of onNetworkReachable (args[0] is the core).
        core.addListener((CoreListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CoreListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onNetworkReachable")) {
                        reachability.add((Boolean) args[1]);
                    }
                    return null;
                }));
        lastTry(30);
        registers(RegistrationState.Failed, "Network IO Error");
        // The network is expected to be set unreachable and then reachable again, with exactly one
        // registration refresh.
        assertEquals(List.of(false, true), reachability);
        assertTrue(core.isNetworkReachable());
        assertEquals(1, core.refreshes);
    }

    @Test
    public void transportIsNotResetTooSoonOrWithoutMessage() {
        lastTry(5);
        // Differs from the previous test by a try only 5 seconds old and a different message text;
        // neither case may refresh or change reachability.
        registers(RegistrationState.Failed, "io error");
        lastTry(30);
        registers(RegistrationState.Failed, null);
        assertEquals(0, core.refreshes);
        assertTrue(core.isNetworkReachable());
    }

    @Test
    public void okTellsTheApiOnceThatAnIncomingCallIsReady() throws Exception {
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        // Port 0 binds a free local port; the handler records the path, the Content-Type and the
        // body, then answers 200 with no body (-1).
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            preferences.edit().putBoolean("FROM_INCOMING", true).putLong("INCOMING_CALL_ID", 42L)
                    .putString("INCOMING_CALL_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
            registers(RegistrationState.Ok, "Registration successful");
            // The request path ends with the stored call id, 42, and the JSON body repeats that
            // id.
            assertEquals("/restricted/core/apiv1/incoming_direct_calls/42 application/json {\"call_id\": 42, \"isReady\": true}",
                    requests.poll(10, TimeUnit.SECONDS));
            assertEquals(42L, preferences.getLong("LAST_READY_CALL_ID", -1L));
            assertFalse(preferences.getBoolean("FROM_INCOMING", true));

            // Ok for an id already marked ready clears the flag again; the null poll at the end
            // shows it sent no second request.
            preferences.edit().putBoolean("FROM_INCOMING", true).commit();
            registers(RegistrationState.Ok, "Registration successful");
            assertFalse(preferences.getBoolean("FROM_INCOMING", true));

            preferences.edit().putBoolean("FROM_INCOMING", true).commit();
            // A failed registration leaves the flag untouched.
            registers(RegistrationState.Failed, "Service unavailable");
            assertTrue(preferences.getBoolean("FROM_INCOMING", false));

            // With no stored incoming call id, Ok still clears the flag but sends nothing.
            preferences.edit().remove("INCOMING_CALL_ID").remove("LAST_READY_CALL_ID").commit();
            registers(RegistrationState.Ok, "Registration successful");
            assertFalse(preferences.getBoolean("FROM_INCOMING", true));
            assertNull(requests.poll(1, TimeUnit.SECONDS));
        } finally {
            // Stops at once and, in finally, even when an assertion has failed.
            server.stop(0);
        }
    }

    @Test
    public void lastCallEndedForgetsTheReadyCall() {
        SharedState.sharedPreferenceManager.setLastReadyCallId(42L);
        for (CoreListener listener : core.listeners) {
            listener.onLastCallEnded(core);
        }
        // A default of 0 tells a removed key apart from the -1 that ending the last call is
        // expected to store.
        assertEquals(-1L, preferences.getLong("LAST_READY_CALL_ID", 0));
    }

    @Test
    public void aThrowingServiceListenerDoesNotStopTheOthers() {
        // Put first in the list, so it throws before CallService is reached.
        SharedState.serviceListeners.add(0, new ServiceListener() {
            public void onCallStateChanged(int code, String message, Handler handler) {
                throw new IllegalStateException("call");
            }

            public void onRegistrationStateChanged(int code, String message, Handler handler) {
                throw new IllegalStateException("registration");
            }
        });
        calls(Call.State.IncomingReceived, "Incoming call");
        registers(RegistrationState.Ok, "Registration successful");
        // Each event still produces exactly one broadcast: 2 for IncomingReceived and 3 for Ok.
        assertEquals(List.of(2), broadcasts(CallService.ACTION_CALL_STATE));
        assertEquals(List.of(3), broadcasts(CallService.ACTION_REGISTRATION_STATE));
    }
}
