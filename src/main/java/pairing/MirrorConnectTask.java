/*
 * The constructor builds the full request URL once, from the pairing_server_url resource plus the
 * code, ip, port, quality, audio, flash and version query parameters. The view only supplies a
 * context. execute sends one POST on a new thread and posts the result back to the main looper,
 * where the callback gets true only for HTTP 200.
 */
package pairing;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.drarirel.R;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the scanned pairing code with this phone's address and stream settings to the pairing
 * server, off the main thread, so that the browser showing the code can find the phone.
 */
public class MirrorConnectTask {
    /**
     * Built once, so each execute call sends the same request again.
     */
    private final String url;
    private final BarcodeCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MirrorConnectTask(String pairingCode, String ipAddress, int port, int quality, int audio,
                             int flash, int versionCode, View view, BarcodeCallback callback) {
        // Uri.Builder encodes each value, so a code containing a space or an & stays inside its
        // own parameter.
        this.url = Uri.parse(view.getContext().getString(R.string.pairing_server_url)).buildUpon()
                .appendQueryParameter("code", pairingCode)
                .appendQueryParameter("ip", ipAddress)
                .appendQueryParameter("port", String.valueOf(port))
                .appendQueryParameter("quality", String.valueOf(quality))
                .appendQueryParameter("audio", String.valueOf(audio))
                .appendQueryParameter("flash", String.valueOf(flash))
                .appendQueryParameter("version", String.valueOf(versionCode))
                .build().toString();
        this.callback = callback;
    }

    public void execute() {
        new Thread(() -> {
            boolean success;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // No body is written; all of the data travels in the query string.
                connection.setRequestMethod("POST");
                // With 10-second limits for both connecting and reading, an unreachable server
                // reports false after about 10 s, and a slow server can take up to about 20 s.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // getResponseCode is what actually sends the request. Any other status, such as
                // 201 or 404, counts as a failure.
                success = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                connection.disconnect();
            } catch (Exception e) {
                success = false;
            }
            // Copied into an effectively final local so the posted lambda can capture it.
            boolean result = success;
            mainHandler.post(() -> callback.onPairingResult(result));
        }).start();
    }
}
