/*
 * Tests the account screens end to end against the local server: login, requesting a login,
 * viewing My Account and changing the password. Each test reads the resulting session from
 * prefs(), where a successful login stores a 24-character token, the user id, the avatar URL and
 * the first name. The request test captures standard output to read the generated password, then
 * logs in with it. The password test walks through every refusal before one succeeds, then proves
 * the old password no longer works.
 */
package com.elrodor.mei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Login, Request a login, My Account and Change password, against the server stand-in. */
public class LoginTest extends AppTestBase {

    @Test
    public void logsInAndStoresTheSession() {
        LoginActivity login = openLogin();
        type(login, R.id.editTextEmail, "anna.berg@example.com");
        type(login, R.id.editTextPassword1, "anna123");
        click(login, R.id.buttonLogin);
        // Success is shown as a snack, and only after that does the screen finish.
        assertSnack(login, "Successfully logged in");
        waitFor(login::isFinishing);
        assertEquals(24, prefs().getString("token", "").length());
        assertEquals("1", prefs().getString("userid", ""));
        // The avatar is stored as the server's URL for this user's image.
        assertTrue(prefs().getString("avatar", "").endsWith("/img/face1.png"));
    }

    @Test
    public void loginShowsTheServersErrorAndChecksTheFields() {
        LoginActivity login = openLogin();
        click(login, R.id.buttonLogin);
        // With both fields empty, the email check is the one reported.
        assertSnack(login, "Please enter valid email address");
        type(login, R.id.editTextEmail, "anna.berg@example.com");
        type(login, R.id.editTextPassword1, "wrong");
        click(login, R.id.buttonLogin);
        assertSnack(login, "Wrong password");
        // A refused login stores no token.
        assertEquals("", prefs().getString("token", ""));
    }

    @Test
    public void requestsALoginThatThenLogsIn() {
        LoginActivity login = openLogin();
        shadowOf(login).clickMenuItem(R.id.actionRequest);
        RequestActivity request = follow(login, RequestActivity.class);
        type(request, R.id.editTextEmail, "no-at-sign");
        type(request, R.id.editTextFirstName, "Nina");
        click(request, R.id.buttonRequest);
        assertSnack(request, "Please enter valid email address");

        type(request, R.id.editTextEmail, "nina.new@example.com");
        type(request, R.id.editTextLastName, "New");
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The generated password appears only on standard output, so that output is captured while
        // the request runs. It is restored in finally so a failed assertion does not leave
        // System.out redirected.
        System.setOut(new PrintStream(console, true));
        try {
            click(request, R.id.buttonRequest);
            assertSnack(request, "Successfully request login");
        } finally {
            System.setOut(out);
        }
        // The group captures the word-character password after the email.
        Matcher printed = Pattern.compile("Password for nina.new@example.com: (\\w+)").matcher(console.toString());
        assertTrue(console.toString(), printed.find());

        // Logging in with the printed password proves the request created a working account.
        logIn("nina.new@example.com", printed.group(1));
        assertEquals("Nina", prefs().getString("first_name", ""));
        assertTrue(!prefs().getString("token", "").isEmpty());

        RequestActivity again = follow(openLoginMenu(), RequestActivity.class);
        click(again, R.id.buttonRequest);
        // A second request for the same account is refused as already registered.
        assertSnack(again, "This email is already registered");
    }

    private LoginActivity openLoginMenu() {
        LoginActivity login = openLogin();
        shadowOf(login).clickMenuItem(R.id.actionRequest);
        return login;
    }

    @Test
    public void showsTheAccountAndChangesThePassword() {
        logIn("carl.dunn@example.com", "carl123");
        // The account screen is reached only after the storage permission is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = main();
        tap(main, 1);
        AccountActivity account = follow(main, AccountActivity.class);
        // The request button turns visible once the account data has loaded, so the fields are
        // read only after that.
        waitFor(() -> view(account, R.id.buttonRequest).getVisibility() == View.VISIBLE);
        View root = account.getWindow().getDecorView();
        assertEquals("Carl Dunn", text(root, R.id.textViewName));
        assertEquals("Researcher", text(root, R.id.textViewTitle));
        assertEquals("Contoso University", text(root, R.id.textViewCompany));
        assertEquals("carl.dunn@example.com", text(root, R.id.textViewEmail));
        assertEquals("+1 555 0102", text(root, R.id.textViewPhone));

        click(account, R.id.buttonRequest);
        PasswordActivity password = follow(account, PasswordActivity.class);
        // Each row holds the current, new and retyped passwords and the message expected. The
        // order covers an empty current password, fewer than 3 symbols, a new password equal to
        // the current one, a mismatched retype, and a current password the server rejects.
        String[][] refusals = {
                {"", "abc", "abc", "Please enter current password"},
                {"carl123", "ab", "ab", "Please enter at least 3 symbols"},
                {"carl123", "carl123", "carl123", "Please enter different password"},
                {"carl123", "secret", "secrte", "Please re-type valid password"},
                {"wrong", "secret", "secret", "Wrong password"}};
        for (String[] r : refusals) {
            // Each pass types over all three fields, so no row depends on the one before it.
            type(password, R.id.editTextCurrentPwd, r[0]);
            type(password, R.id.editTextPassword1, r[1]);
            type(password, R.id.editTextPassword2, r[2]);
            click(password, R.id.buttonChange);
            assertSnack(password, r[3]);
        }
        // After the last refusal the new and retyped fields both still hold "secret", so only the
        // current password has to be corrected.
        type(password, R.id.editTextCurrentPwd, "carl123");
        click(password, R.id.buttonChange);
        assertSnack(password, "Successfully changed your password");
        waitFor(password::isFinishing);

        LoginActivity login = openLogin();
        type(login, R.id.editTextPassword1, "carl123");
        click(login, R.id.buttonLogin);
        // The old password is now refused, and the next line logs in with the new one.
        assertSnack(login, "Wrong password");
        logIn("carl.dunn@example.com", "secret");
    }

    @Test
    public void anUnknownTokenGetsTheServersError() {
        // A token the server does not know; both screens must show the server's error rather than
        // fail quietly.
        prefs().edit().putString("token", "unknown").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = main();
        tap(main, 1);
        AccountActivity account = follow(main, AccountActivity.class);
        assertSnack(account, "Unknown token");

        click(account, R.id.buttonRequest);
        PasswordActivity password = follow(account, PasswordActivity.class);
        type(password, R.id.editTextCurrentPwd, "old");
        type(password, R.id.editTextPassword1, "newer");
        type(password, R.id.editTextPassword2, "newer");
        click(password, R.id.buttonChange);
        assertSnack(password, "Unknown token");
    }
}
