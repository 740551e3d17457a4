/*
 * Stand-in for the Facebook SDK's error type (see Facebook.java); unchecked, as FacebookActivity
 * catches it around authorize.
 */
package com.elrodor.mei;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
