package h2;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The API client for the address an incoming call came from.
 */
public final class ApiClient {
    private final String address;

    public ApiClient(String address) {
        this.address = address;
    }

    /**
     * POSTs a JSON body to address + path on a background thread, since Linphone calls its
     * listener on the main thread, where Android forbids network access.
     */
    public final void post(String path, String body) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(address + path).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                Log.d("API POST " + path, String.valueOf(connection.getResponseCode()));
                connection.disconnect();
            } catch (Exception e) {
                Log.d("API POST " + path + " failed", e.toString());
            }
        }).start();
    }
}
