/*
 * Builds a form body from the map and posts it over HttpURLConnection with a fixed length, then
 * reads the whole reply as UTF-8. The finally block disconnects on every path, including when an
 * error is thrown.
 */
package www.elecon.cl.conductoreselecon.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Form POST to the app's servers.
 */
public class HTTP {

    /**
     * Sends the parameters form-encoded (UTF-8) and returns the response body. A failed
     * connection or an HTTP error status throws IOException.
     */
    public static String post(String url, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // '&' goes only between pairs, in the map's iteration order: {tipo=LOGIN, rut=1-9}
            // becomes tipo=LOGIN&rut=1-9. URLEncoder turns spaces into '+', and a null value is
            // sent as key=.
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        byte[] data = body.toString().getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            // A timeout throws SocketTimeoutException, which is an IOException, so callers see it
            // like any other failure.
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The length is the UTF-8 byte count, not the character count, so multi-byte
            // characters are counted right.
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();

            // Any code other than 200, even another 2xx, throws.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies 4 KB chunks until read returns -1.
            for (int n; (n = in.read(buffer)) != -1; ) response.write(buffer, 0, n);
            in.close();
            return response.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
