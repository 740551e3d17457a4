/*
 * Stand-in for the Facebook sign-in SDK, which is a sign-in service and is not rebuilt here. It
 * holds only what FacebookActivity calls: authorize completes at once with a valid session, and
 * request("me") answers the stand-in person whom the static fields below hold.
 */
package com.elrodor.mei;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class Facebook {

    /** The signed-in stand-in person; a test may set them. */
    public static String userId = "100000001";
    public static String userName = "Fay Booker";
    public static String userEmail = "fay.booker@example.com";

    private boolean mSessionValid;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Facebook(String appId) {
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        mSessionValid = true;
        listener.onComplete(new Bundle());
    }

    public boolean isSessionValid() {
        return mSessionValid;
    }

    public String request(String graphPath) throws IOException {
        JSONObject json = new JSONObject();
        try {
            if (!mSessionValid || !graphPath.equals("me")) {
                json.put("error", "Unsupported request: " + graphPath);
            } else {
                json.put("id", userId);
                json.put("name", userName);
                json.put("email", userEmail);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return json.toString();
    }
}
