/*
 * Collects an email and name, optionally filled from a Facebook sign-in screen, and posts them as
 * a login request to a web handler, then shows the server's answer in a snackbar. The request
 * button and the Facebook result both validate input and then post mPostDataTask on mWebHandler
 * after 500 ms. That runnable sets the busy flag mContinue, starts the rotator animation and runs
 * PostRequestTask. The task's background step calls PostData, which keeps the raw reply in
 * mJsonData. Its post step reads "result" or "error" from that text with a small string scanner,
 * clears the flag and re-enables the button. A true result closes the activity two seconds later.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RequestActivity extends AppCompatActivity
{
    private Handler mAnimateHandler = new Handler();
    private Handler mWebHandler = new Handler();
    private ImageView mImageViewRotator;
    /**
     * Rotator frame, 1 to 4; it starts at 0, so the first tick draws nothing.
     */
    private int mCounter;
    /**
     * Busy flag: true from when the post runnable starts until the task finishes. It ignores
     * button clicks and repeat posts and keeps the animation running.
     */
    private boolean mContinue;
    private EditText mEditTextEmail;
    private EditText mEditTextFirstName;
    private EditText mEditTextLastName;
    private Button mButtonRequest;
    private CoordinatorLayout mCoordinatorLayout;
    private String mEmail;
    private String mFirstName;
    private String mLastName;
    /**
     * Raw server reply, "" when there was none; written on the worker thread and read in
     * onPostExecute.
     */
    private String mJsonData;
    /**
     * Id returned by the Facebook screen; null or "" when none, otherwise sent as the fb
     * parameter.
     */
    private String mFacebookID;
    private final int FACEBOOK_ACTIVITY_RESULT = 888;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // up icon press
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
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
        mButtonRequest = (Button) findViewById(R.id.buttonRequest);
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        // Fields are prefilled from values saved by an earlier request; empty saved values leave
        // the fields untouched.
        SharedPreferences settings = getSharedPreferences("Elrodor", MODE_PRIVATE);
        String strEmail = settings.getString("email", "");
        if (!strEmail.equals(""))
            mEditTextEmail.setText(strEmail);

        String strFirstName = settings.getString("first_name", "");
        if (!strFirstName.equals(""))
            mEditTextFirstName.setText(strFirstName);

        String strLastName = settings.getString("last_name", "");
        if (!strLastName.equals(""))
            mEditTextLastName.setText(strLastName);

        mButtonRequest.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!mContinue)
                {
                    // disable request button
                    mButtonRequest.setEnabled(false);

                    mEmail = mEditTextEmail.getText().toString();
                    mFirstName = mEditTextFirstName.getText().toString();
                    mLastName = mEditTextLastName.getText().toString();

                    // Values are saved before validation, so even rejected input is prefilled next
                    // time.
                    SharedPreferences settings = getSharedPreferences("Elrodor", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("email", mEmail);
                    editor.putString("first_name", mFirstName);
                    editor.putString("last_name", mLastName);
                    editor.apply();

                    // Only a non-empty email containing '@' passes: "a@b" is accepted, "ab" is
                    // not. The last name may be empty.
                    if (!mEmail.equals("") && mEmail.indexOf('@') != -1)
                    {
                        if (mFirstName.equals(""))
                        {
                            ShowSnack("Please enter valid name");
                            mEditTextFirstName.requestFocus();
                            // re-enable request button
                            mButtonRequest.setEnabled(true);
                        }
                        else
                        {
                            // Removing a pending copy first keeps only one post queued.
                            mWebHandler.removeCallbacks(mPostDataTask);
                            mWebHandler.postDelayed(mPostDataTask, 500);
                        }
                    }
                    else
                    {
                        ShowSnack("Please enter valid email address");
                        mEditTextEmail.requestFocus();
                        // re-enable request button
                        mButtonRequest.setEnabled(true);
                    }
                }
            }
        });

        ImageView imageViewFacebook = (ImageView) findViewById(R.id.imageViewFacebook);
        imageViewFacebook.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent iRequest = new Intent(RequestActivity.this, FacebookActivity.class);
                // The request code 888 is matched in onActivityResult.
                startActivityForResult(iRequest, FACEBOOK_ACTIVITY_RESULT);
            }
        });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A result that carries no data intent is ignored.
        if (requestCode == FACEBOOK_ACTIVITY_RESULT && data != null)
        {
            // get e-mail if accessible
            String strEmail = data.getExtras().getString(FacebookActivity.FACEBOOK_EMAIL);
            if (strEmail != null && !strEmail.isEmpty())
                mEditTextEmail.setText(strEmail);
            // get user name
            String strName = data.getExtras().getString(FacebookActivity.FACEBOOK_NAME);
            if (strName != null && !strName.isEmpty())
            {
                mEditTextFirstName.setText(strName);
                // Set here because this path skips the button handler that normally fills
                // mFirstName; mEmail and mLastName keep the values from the last click, or null
                // before any click.
                mFirstName = strName;
            }
            // get Facebook User ID and write it to the Shared Preferences
            mFacebookID = data.getExtras().getString(FacebookActivity.FACEBOOK_ID);
            if (mFacebookID != null && !mFacebookID.isEmpty())
            {
                SharedPreferences settings = getSharedPreferences("Elrodor", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("fb", mFacebookID);
                editor.apply();
            }

            // The email is checked only when no Facebook id came back; with an id, a missing email
            // is accepted.
            if (mFacebookID == null || mFacebookID.isEmpty())
            {
                if (strEmail == null || strEmail.equals("") || strEmail.indexOf('@') == -1)
                {
                    ShowSnack("Please enter valid email address");
                    mEditTextEmail.requestFocus();
                    // re-enable request button
                    mButtonRequest.setEnabled(true);
                    return;
                }
            }

            // Only the name from the Facebook result counts here, not text typed into the field.
            if (strName == null || strName.equals(""))
            {
                ShowSnack("Please enter valid name");
                mEditTextFirstName.requestFocus();
                // re-enable request button
                mButtonRequest.setEnabled(true);
            }
            else
            {
                mWebHandler.removeCallbacks(mPostDataTask);
                mWebHandler.postDelayed(mPostDataTask, 500);
            }
        }
    }

    /**
     * Shows a long snackbar with a warning icon left of the centred text; it is used for success
     * and error messages alike.
     */
    public void ShowSnack(String strText)
    {
        // setup content on snackbar
        Snackbar snackbar = Snackbar.make(mCoordinatorLayout, strText, Snackbar.LENGTH_LONG);
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);
        textView.setCompoundDrawablePadding(40);
        snackbar.show();
    }

    /**
     * Runs on the worker thread. It URL-encodes the email and names as UTF-8, builds the form body
     * and posts it; it returns the reply, or "" when the reply is null or empty. For example, a
     * first name "Ann Lee" is sent as "Ann+Lee".
     */
    public String PostData()
    {
        // send data to post handler
        NetHelper netHelper = NetHelper.getInstance(RequestActivity.this);
        mJsonData = "";

        // The email starts unencoded and the names start empty, so if encoding throws, the email
        // goes out as typed and any name not yet encoded is sent empty.
        String strMyEmail = mEmail;
        String strMyFirstName = "";
        String strMyLastName = "";
        try
        {
            if (mEmail != null)
                strMyEmail = URLEncoder.encode(mEmail, "UTF-8");
            if (mFirstName != null)
                strMyFirstName = URLEncoder.encode(mFirstName, "UTF-8");
            if (mLastName != null)
                strMyLastName = URLEncoder.encode(mLastName, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        String strPost = "email=" + strMyEmail + "&fn=" + strMyFirstName + "&ln=" + strMyLastName;
        if (mFacebookID != null && !mFacebookID.isEmpty())
        {
            // The Facebook id is appended as is, without encoding.
            strPost += "&fb=" + mFacebookID;
        }

        String strData = netHelper.executeHttpPost("http://api.example/comet/MRHandler.ashx", strPost);
        if (strData != null && !strData.equals(""))
            mJsonData = strData;

        return mJsonData;
    }

    /**
     * Does nothing while a request is running; otherwise it sets the flag before starting the
     * animation and the task.
     */
    private Runnable mPostDataTask = new Runnable()
    {
        public void run()
        {
            if (!mContinue)
            {
                mContinue = true;
                mImageViewRotator.setVisibility(View.VISIBLE);

                mAnimateHandler.removeCallbacks(mUpdateAnimation);
                mAnimateHandler.postDelayed(mUpdateAnimation, 100);

                new PostRequestTask().execute("");
            }
        }
    };

    /**
     * Cycles rotator1 to rotator4 every 200 ms, wrapping from 4 back to 1; once the flag clears,
     * the view is hidden with GONE.
     */
    private Runnable mUpdateAnimation = new Runnable()
    {
        public void run()
        {
            switch (mCounter)
            {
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

            mCounter++;
            if (mCounter > 4)
                mCounter = 1;

            if (mContinue)
                mAnimateHandler.postDelayed(mUpdateAnimation, 200);
            else
            {
                mImageViewRotator.setVisibility(View.GONE);
            }
        }
    };

    // Async task to post the login request
    private class PostRequestTask extends AsyncTask<String, Integer, Long>
    {
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
        }

        @Override
        protected void onPostExecute(Long result)
        {
            // An empty reply means nothing came back from PostData, so a generic failure message
            // is shown.
            if (mJsonData != null && !mJsonData.equals(""))
            {
                String strValue;
                // Only the exact extracted text "true" counts as success.
                if (GetJsonValue(mJsonData, "\"result\"").equals("true"))
                {
                    ShowSnack("Successfully request login");
                    // The two-second delay leaves the success snackbar visible before the activity
                    // closes.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // close this activity
                            RequestActivity.this.finish();
                        }
                    }, 2000);
                }
                else
                {
                    // When the reply has no "error" key, GetJsonValue returns "" and the snackbar
                    // shows empty text.
                    strValue = GetJsonValue(mJsonData, "\"error\"");
                    ShowSnack(strValue);
                }
            }
            else
            {
                ShowSnack("Can't post data to the server");
            }

            mContinue = false;
            // re-enable request button
            mButtonRequest.setEnabled(true);
        }

        @Override
        protected Long doInBackground(String... params)
        {
            // PostData already sets mJsonData; this assignment stores the same string again.
            mJsonData = PostData();

            return null;
        }

        /**
         * Returns the text after strToken without parsing JSON, or "" when the token is absent.
         * For {"result":true,"x":1}, the steps give ":true,...", then "true,...". Because that
         * does not start with a quote, everything from the first comma or brace is cut, giving
         * "true". For {"error":"Bad mail"}, the quoted branch keeps the text between the next two
         * quotes, "Bad mail".
         */
        private String GetJsonValue(String strJson, String strToken)
        {
            String strValue = strJson;

            if (strValue.contains(strToken))
            {
                strValue = strValue.substring(strValue.indexOf(strToken) + strToken.length());
                if (strValue.contains(":"))
                    strValue = strValue.substring(strValue.indexOf(":") + 1).trim();
                if (!strValue.startsWith("\""))
                    strValue = strValue.replaceAll("(?s)[,}].*", "").trim();
                if (strValue.contains("\""))
                    strValue = strValue.substring(strValue.indexOf("\"") + 1);
                if (strValue.contains("\""))
                    strValue = strValue.substring(0, strValue.indexOf("\""));
            }
            else
                strValue = "";

            return strValue;
        }
    }
}
