/*
 * Shows a login form that pre-fills email and names from shared preferences, checks the input, and
 * posts it to a server on a background task. A tap on login, or a successful Facebook result,
 * schedules mPostDataTask. That task sets mContinue, starts the spinner animation and runs
 * PostLoginTask. PostLoginTask calls PostData off the main thread, then parses the reply in
 * onPostExecute, stores the token, and clears mContinue. Clearing mContinue stops the spinner and
 * lets a new login attempt start.
 */
package com.elrodor.mei;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginActivity extends AppCompatActivity {

    private EditText mEditTextFirstName;
    private EditText mEditTextLastName;
    private EditText mEditTextPassword1;
    private EditText mEditTextEmail;
    private Button mButtonLogin;

    private CoordinatorLayout mCoordinatorLayout;

    /**
     * Copied from the text fields on each accepted login tap, or set from the Facebook result, and
     * read later by PostData on the background thread.
     */
    private String mFirstName;
    private String mLastName;
    private String mEmail;
    private String mPassword1;
    /**
     * Loaded from the "fb" preference at startup and replaced by each Facebook result; PostData
     * appends it only when it is non-empty.
     */
    private String mFacebookID;

    private ImageView mImageViewRotator;
    /**
     * Both handlers are created with the activity on the main thread, so the runnables posted to
     * them touch views on that thread.
     */
    private Handler mAnimateHandler = new Handler();
    private Handler mWebHandler = new Handler();
    /**
     * Spinner frame index; it starts at 0, which matches no frame, and then cycles 1 to 4.
     */
    private int mCounter;
    /**
     * True while a login post is in flight. It blocks new taps and a second task, keeps the
     * spinner running, and is cleared in onPostExecute.
     */
    private boolean mContinue;

    /**
     * Raw server reply; it is written by PostData in the background and read in onPostExecute
     * after the task completes.
     */
    private String mJsonData;

    /**
     * Request code that onActivityResult matches to pick out the Facebook screen's result.
     */
    private final int FACEBOOK_ACTIVITY_RESULT = 898;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mImageViewRotator = (ImageView) findViewById(R.id.imageViewProgress);
        mImageViewRotator.setVisibility(View.INVISIBLE);
        mCounter = 0;
        mContinue = false;
        mJsonData = "";
        mFacebookID = "";

        mEditTextEmail = (EditText) findViewById(R.id.editTextEmail);
        mEditTextFirstName = (EditText) findViewById(R.id.editTextFirstName);
        mEditTextLastName = (EditText) findViewById(R.id.editTextLastName);
        mEditTextPassword1 = (EditText) findViewById(R.id.editTextPassword1);
        mButtonLogin = (Button) findViewById(R.id.buttonLogin);

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        // Only non-empty saved values are written into the fields, so the layout's default text
        // stays when nothing was stored.
        SharedPreferences settings = getSharedPreferences("Elrodor", MODE_PRIVATE);
        String strEmail = settings.getString("email", "");
        if (!strEmail.equals("")) mEditTextEmail.setText(strEmail);
        String strFirstName = settings.getString("first_name", "");
        if (!strFirstName.equals("")) mEditTextFirstName.setText(strFirstName);
        String strLastName = settings.getString("last_name", "");
        if (!strLastName.equals("")) mEditTextLastName.setText(strLastName);
        mFacebookID = settings.getString("fb", "");

        mButtonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps while a post is already running.
                if (!mContinue) {
                    mEmail = mEditTextEmail.getText().toString();
                    mFirstName = mEditTextFirstName.getText().toString();
                    mLastName = mEditTextLastName.getText().toString();
                    mPassword1 = mEditTextPassword1.getText().toString();

                    // Email and names are saved before validation, so even rejected input is
                    // pre-filled next time. The password is not saved.
                    SharedPreferences settings = getSharedPreferences("Elrodor", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("email", mEmail);
                    editor.putString("first_name", mFirstName);
                    editor.putString("last_name", mLastName);
                    editor.apply();

                    // Accepts when either the email is non-empty and contains '@', or a first name
                    // is given. For example, an empty email with first name "Ann" passes, while
                    // "bob" with no first name goes to the email error.
                    if ((!mEmail.equals("") && mEmail.indexOf('@') != -1) || !mFirstName.equals("")) {
                        if (mEmail.equals("") && mFirstName.equals("")) {
                            ShowSnack("Please enter valid name");
                            mEditTextFirstName.requestFocus();
                        } else if (mPassword1.equals("")) {
                            ShowSnack("Please enter your password");
                            mEditTextPassword1.requestFocus();
                        } else {
                            // Removing the pending post before re-posting means several taps
                            // within 500 ms produce one run.
                            mWebHandler.removeCallbacks(mPostDataTask);
                            mWebHandler.postDelayed(mPostDataTask, 500);
                        }
                    } else {
                        ShowSnack("Please enter valid email address");
                        mEditTextEmail.requestFocus();
                    }
                }
            }
        });

        ImageView imageViewFacebook = (ImageView) findViewById(R.id.imageViewFacebook);
        imageViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent iRequest = new Intent(LoginActivity.this, FacebookActivity.class);
                startActivityForResult(iRequest, FACEBOOK_ACTIVITY_RESULT);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 888 from the menu fails this check, so only the Facebook screen's result is
        // handled here.
        if (requestCode == FACEBOOK_ACTIVITY_RESULT && data != null) {
            String strName = data.getExtras().getString(FacebookActivity.FACEBOOK_NAME);
            if (strName != null && !strName.isEmpty()) {
                mEditTextFirstName.setText(strName);
                mFirstName = strName;
            }
            // The ID is taken even when empty, which also clears any ID loaded from preferences
            // for this session. Only a non-empty ID is saved and starts a post.
            mFacebookID = data.getExtras().getString(FacebookActivity.FACEBOOK_ID);
            if (mFacebookID != null && !mFacebookID.isEmpty()) {
                SharedPreferences settings = getSharedPreferences("Elrodor", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("fb", mFacebookID);
                editor.apply();
            }
            if (mFacebookID != null && !mFacebookID.isEmpty()) {
                mWebHandler.removeCallbacks(mPostDataTask);
                mWebHandler.postDelayed(mPostDataTask, 500);
            } else {
                ShowSnack("Please enter correct Facebook login");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean fReturn;

        int id = item.getItemId();
        if (id == R.id.actionRequest) {
            Intent iRequest = new Intent(this, RequestActivity.class);
            // Uses request code 888, which onActivityResult does not match.
            startActivityForResult(iRequest, 888);
            fReturn = true;
        } else {
            fReturn = super.onOptionsItemSelected(item);
        }

        return fReturn;
    }

    public void ShowSnack(String strText) {
        Snackbar snackbar = Snackbar.make(mCoordinatorLayout, strText, Snackbar.LENGTH_LONG);
        // Looks up the Snackbar's own text view to set centered text and a warning icon on its
        // left, with 40 pixels of padding.
        final TextView text = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);
        text.setCompoundDrawablePadding(40);
        snackbar.show();
    }

    /**
     * Runs on the PostLoginTask worker thread. It returns the reply body, or "" when the reply is
     * null or empty.
     */
    public String PostData() {
        NetHelper netHelper = NetHelper.getInstance(this);
        mJsonData = "";

        String strMyEmail = "";
        String strMyFirstName = "";
        String strMyLastName = "";
        String strMyPassword = "";

        try {
            // Each field is URL-encoded so characters such as '&' or '=' cannot break the form
            // body. Null fields are sent as empty values.
            if (mEmail != null) strMyEmail = URLEncoder.encode(mEmail, "UTF-8");
            if (mFirstName != null) strMyFirstName = URLEncoder.encode(mFirstName, "UTF-8");
            if (mLastName != null) strMyLastName = URLEncoder.encode(mLastName, "UTF-8");
            if (mPassword1 != null) strMyPassword = URLEncoder.encode(mPassword1, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String strPost = "email=" + strMyEmail + "&fn=" + strMyFirstName + "&ln=" + strMyLastName + "&password=" + strMyPassword;
        if (mFacebookID != null && !mFacebookID.isEmpty()) {
            // The Facebook ID is appended as-is, without URL encoding.
            strPost += "&fb=" + mFacebookID;
        }

        String strData = netHelper.executeHttpPost("https://server.example/comet/MLHandler.ashx", strPost);
        if (strData != null && !strData.equals("")) mJsonData = strData;

        return mJsonData;
    }

    private Runnable mPostDataTask = new Runnable() {
        @Override
        public void run() {
            // Second guard: a post scheduled before an earlier one started does nothing while
            // mContinue is true.
            if (!mContinue) {
                mContinue = true;

                mImageViewRotator.setVisibility(View.VISIBLE);
                mAnimateHandler.removeCallbacks(mUpdateAnimation);
                // The first animation frame runs 100 ms after the spinner is shown.
                mAnimateHandler.postDelayed(mUpdateAnimation, 100);

                // The argument is ignored; doInBackground reads the member fields instead.
                new PostLoginTask().execute("");
            }
        }
    };

    private Runnable mUpdateAnimation = new Runnable() {
        @Override
        public void run() {
            switch (mCounter) {
                case 1:
                    mImageViewRotator.setImageResource(R.drawable.rotator1);
                    break;
                case 2:
                    mImageViewRotator.setImageResource(R.drawable.rotator2);
                    break;
                case 3:
                    mImageViewRotator.setImageResource(R.drawable.rotator3);
                    break;
                case 4:
                    mImageViewRotator.setImageResource(R.drawable.rotator4);
                    break;
            }
            // Example: with mCounter at 0, the first tick draws nothing and moves to 1. Then 1, 2,
            // 3 and 4 draw frames, and 4 becomes 5, which wraps back to 1.
            mCounter++;
            if (mCounter > 4) mCounter = 1;
            // Frames repeat every 200 ms until onPostExecute clears mContinue. The next tick then
            // hides the spinner.
            if (mContinue) mAnimateHandler.postDelayed(mUpdateAnimation, 200);
            else mImageViewRotator.setVisibility(View.GONE);
        }
    };

    private class PostLoginTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... strURL) {
            // Stores the result again; PostData has already assigned mJsonData.
            mJsonData = PostData();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            if (mJsonData != null && !mJsonData.equals("")) {
                // Values are pulled by text search rather than a JSON parser, so "result" must
                // read exactly true, either bare or in quotes.
                if (GetJsonValue(mJsonData, "\"result\"").equals("true")) {
                    String strAvatar = GetJsonValue(mJsonData, "\"avatar\"");
                    String strToken = GetJsonValue(mJsonData, "\"token\"");
                    // Token, avatar and user ID are saved only when a token is present; the user
                    // ID is saved only when it is non-empty.
                    if (!strToken.equals("")) {
                        SharedPreferences settings = getSharedPreferences("Elrodor", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("token", strToken);
                        editor.putString("avatar", strAvatar);
                        String strUserID = GetJsonValue(mJsonData, "\"user_id\"");
                        if (!strUserID.equals("")) {
                            editor.putString("userid", strUserID);
                        }
                        editor.apply();
                    }

                    ShowSnack("Successfully logged in");
                    // Closing is delayed by 2000 ms so the success Snackbar is visible before the
                    // activity finishes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);
                } else {
                    // When the reply has no "error" key, GetJsonValue returns "" and an empty
                    // Snackbar is shown.
                    ShowSnack(GetJsonValue(mJsonData, "\"error\""));
                }
            } else {
                ShowSnack("Can't post data to the server");
            }
            // Cleared on every outcome, so a later tap can retry and the spinner stops on its next
            // tick.
            mContinue = false;
        }

        /**
         * Searches for strToken, which is the key with its quotes. It takes the text after the
         * next ':'; a bare value ends at ',' or '}', and a quoted value runs to its closing quote.
         * Example: for {"result":true,"token":"ab"}, the key "result" gives true after the cut at
         * ','. The key "token" gives the quoted "ab}, and the two quote cuts leave ab. A missing
         * key gives "".
         */
        private String GetJsonValue(String strJson, String strToken) {
            String strResult = strJson;
            if (strResult.contains(strToken)) {
                strResult = strResult.substring(strResult.indexOf(strToken) + strToken.length());
                if (strResult.contains(":"))
                    strResult = strResult.substring(strResult.indexOf(":") + 1).trim();
                if (!strResult.startsWith("\""))
                    strResult = strResult.replaceAll("(?s)[,}].*", "").trim();
                if (strResult.contains("\""))
                    strResult = strResult.substring(strResult.indexOf("\"") + 1);
                if (strResult.contains("\""))
                    strResult = strResult.substring(0, strResult.indexOf("\""));
            } else {
                strResult = "";
            }
            return strResult;
        }
    }
}
