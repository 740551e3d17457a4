/*
 * Tests Facebook sign-in started from two screens. signInWithFacebook taps the Facebook image,
 * finishes sign-in on the Facebook screen and copies that screen's result code and intent back
 * into the calling activity. The request test checks the fields filled from the Facebook profile,
 * the stored "fb" preference and that the server accepts the id. The login test shows that the
 * first sign-in is refused until an account carrying that Facebook id is posted to the
 * registration handler.
 */
package com.elrodor.mei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Facebook sign-in from Request a login and from Login, through the sign-in stand-in. */
public class FacebookTest extends AppTestBase {

    /** Taps the Facebook image, signs in and hands the result back, as the system would. */
    private void signInWithFacebook(Activity from) {
        click(from, R.id.imageViewFacebook);
        // The intent is peeked rather than taken, and kept so that the result at the end is
        // delivered against this same request.
        Intent asked = shadowOf(from).peekNextStartedActivityForResult().intent;
        FacebookActivity facebook = follow(from, FacebookActivity.class);
        Button button = view(facebook, R.id.buttonConnect);
        // The button reads DONE once sign-in has finished, so the greeting is only checked after
        // that.
        waitFor(() -> button.getText().toString().equals("DONE"));
        assertEquals("Signed in as: Fay Booker", text(facebook.getWindow().getDecorView(), R.id.textViewHello));
        click(facebook, R.id.buttonConnect);
        assertTrue(facebook.isFinishing());
        // Robolectric does not pass results between activities by itself, so the Facebook
        // activity's result code and intent are handed to the caller's onActivityResult here.
        shadowOf(from).receiveResult(asked, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
    }

    @Test
    public void requestsALoginWithFacebook() {
        LoginActivity login = openLogin();
        shadowOf(login).clickMenuItem(R.id.actionRequest);
        RequestActivity request = follow(login, RequestActivity.class);
        signInWithFacebook(request);
        assertEquals("fay.booker@example.com", text(request.getWindow().getDecorView(), R.id.editTextEmail));
        assertEquals("Fay Booker", text(request.getWindow().getDecorView(), R.id.editTextFirstName));
        assertSnack(request, "Successfully request login");
        assertEquals(Facebook.userId, prefs().getString("fb", ""));
        // Posting the id to the handler confirms on the server side that the request stored it.
        assertTrue(NetHelper.getInstance(RuntimeEnvironment.getApplication()).executeHttpPost(
                "http://server.example/comet/MLHandler.ashx", "fb=" + Facebook.userId).contains("\"result\":\"true\""));
    }

    @Test
    public void logsInWithFacebookOnceRegistered() {
        LoginActivity login = openLogin();
        signInWithFacebook(login);
        assertSnack(login, "This Facebook login is not registered");

        // Registers an account with this Facebook id and an empty email, which makes the second
        // sign-in below succeed.
        NetHelper.getInstance(login).executeHttpPost("http://api.example/comet/MRHandler.ashx",
                "fn=Fay&ln=Booker&email=&fb=" + Facebook.userId);
        login = openLogin();
        signInWithFacebook(login);
        assertSnack(login, "Successfully logged in");
        // A 24-character token shows that a session was stored.
        assertEquals(24, prefs().getString("token", "").length());
    }
}
