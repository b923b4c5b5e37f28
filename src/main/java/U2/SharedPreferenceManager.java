package U2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import j4.IncomingCallLog;

/**
 * The shared-preference manager: the app's preferences and the editor that writes them.
 */
public final class SharedPreferenceManager {
    public final SharedPreferences preferences;
    public final SharedPreferences.Editor editor;

    public SharedPreferenceManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
    }

    /** Stores the id of the last call that the API was told is ready. */
    public final void setLastReadyCallId(long callId) {
        editor.putLong("LAST_READY_CALL_ID", callId);
        editor.commit();
    }

    /** The stored incoming call, or null when none is stored. */
    public final IncomingCallLog getIncomingCallLog() {
        if (!preferences.contains("INCOMING_CALL_ID")) {
            return null;
        }
        return new IncomingCallLog(preferences.getString("INCOMING_CALL_URL", null), preferences.getLong("INCOMING_CALL_ID", -1L));
    }
}
