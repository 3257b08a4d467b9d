package m.client.push.library.network;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Form posts to the receiver and log servers.
 */
public class PushNetworkManager {

    /**
     * 10000 ms, that is 10 s for connecting and 10 s for each read.
     */
    private int mTimeout = 10000;

    public PushNetworkManager() {
    }

    /**
     * Connect and read timeout in milliseconds.
     */
    public void setTimeout(int timeout) {
        // Zero means wait without limit; a negative value makes setConnectTimeout throw
        // IllegalArgumentException.
        mTimeout = timeout;
    }

    /**
     * Posts params as an application/x-www-form-urlencoded body (each key and value encoded as
     * UTF-8, a null value sent empty) and returns the response body as UTF-8 text. An unreachable
     * server, a timeout or an error status throws IOException.
     */
    public String post(String url, Map<String, String> params, Context context) throws IOException {
        StringBuilder body = new StringBuilder();
        // Field order follows the map's iteration order; a HashMap gives none.
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            // A null value is sent as "key=".
            String value = param.getValue() == null ? "" : param.getValue();
            // URLEncoder gives form encoding, so a space becomes '+' and '&' or '=' inside a value
            // is escaped.
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        byte[] bodyBytes = body.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(mTimeout);
            connection.setReadTimeout(mTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The length is counted in bytes, not chars; for example, "é" is one char but two
            // UTF-8 bytes.
            connection.setFixedLengthStreamingMode(bodyBytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bodyBytes);
            }

            // For a status of 400 or higher this throws IOException, and the error body is not
            // read.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    response.write(buffer, 0, read);
                }
                return new String(response.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs after a success or a throw, releasing the connection either way.
            connection.disconnect();
        }
    }
}
