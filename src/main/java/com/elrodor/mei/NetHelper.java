package com.elrodor.mei;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the app's requests to its server and returns the replies' bodies. The value under
 * "server" in the "Elrodor" preferences, such as http://127.0.0.1:8089, takes the place of each
 * URL's scheme, host and port; when it is empty, the URL is used as written.
 */
public class NetHelper {

    /**
     * One shared instance; each getInstance call swaps in the caller's application context.
     */
    private static final NetHelper mInstance = new NetHelper();
    private Context mContext;

    public static synchronized NetHelper getInstance(Context context) {
        // The application's context, whose preferences hold the server setting.
        mInstance.mContext = context.getApplicationContext();
        return mInstance;
    }

    /**
     * Returns the URL that a request for strUrl goes to, under the server setting.
     */
    public String getUrl(String strUrl) {
        SharedPreferences settings = mContext.getSharedPreferences("Elrodor", Context.MODE_PRIVATE);
        String strServer = settings.getString("server", "");
        if (strServer.isEmpty())
            return strUrl;
        Uri uri = Uri.parse(strUrl);
        String strPath = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
        if (uri.getEncodedQuery() != null)
            strPath += "?" + uri.getEncodedQuery();
        // Trailing slashes on the server are stripped so the path's leading slash is not doubled.
        return strServer.replaceAll("/+$", "") + strPath;
    }

    /**
     * Returns the body of the GET reply, or null when the request fails.
     */
    public String executeHttpGet(String strUrl) {
        return execute(strUrl, null);
    }

    /**
     * Posts the url-encoded form and returns the body of the reply, or null when the request fails.
     */
    public String executeHttpPost(String strUrl, String strForm) {
        return execute(strUrl, strForm);
    }

    private String execute(String strUrl, String strForm) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getUrl(strUrl)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // A null form means GET; any form, even an empty one, makes the request a POST.
            if (strForm != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(strForm.getBytes("UTF-8"));
                out.close();
            }
            // Any status but 200 gives null, so a 201 or 204 also counts as a failed request.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int nRead;
            while ((nRead = in.read(buffer)) != -1)
                body.write(buffer, 0, nRead);
            in.close();
            // The body is read as UTF-8 whatever charset the reply declares.
            return body.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early null return for a non-200 status.
            if (connection != null)
                connection.disconnect();
        }
    }
}
