/*
 * Stand-in for the Facebook SDK's Util (see Facebook.java): parses a Graph reply, and throws
 * FacebookError where the reply holds an error.
 */
package com.elrodor.mei;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    private Util() {
    }

    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        JSONObject json = new JSONObject(response);
        if (json.has("error"))
            throw new FacebookError(json.getString("error"));
        return json;
    }
}
