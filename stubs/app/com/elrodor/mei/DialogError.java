/*
 * Stand-in for the Facebook SDK's sign-in dialog error (see Facebook.java).
 */
package com.elrodor.mei;

public class DialogError extends Exception {
}
