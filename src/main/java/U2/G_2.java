package U2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import j4.b_2;

/**
 * The shared-preference manager: r is the app's preferences, s the editor that writes them.
 */
public final class G_2 {
    public final SharedPreferences r;
    public final SharedPreferences.Editor s;

    public G_2(Context context) {
        r = PreferenceManager.getDefaultSharedPreferences(context);
        s = r.edit();
    }

    /** Stores the id of the last call that the API was told is ready. */
    public final void p(long callId) {
        s.putLong("LAST_READY_CALL_ID", callId);
        s.commit();
    }

    /** The stored incoming call, or null when none is stored. */
    public final b_2 g() {
        if (!r.contains("INCOMING_CALL_ID")) {
            return null;
        }
        return new b_2(r.getString("INCOMING_CALL_URL", null), r.getLong("INCOMING_CALL_ID", -1L));
    }
}
