/*
 * Lets a logged-in user change their password. The button handler checks the three fields, then
 * schedules mPostDataTask, which starts the spinner animation and a PostPasswordTask.
 * PostPasswordTask runs PostData on a background thread to send the token and both passwords as a
 * form-encoded HTTPS POST. onPostExecute then reads a result or error field from the reply.
 * mContinue is the busy flag all of these share: it is set when the post starts, blocks new
 * submits, keeps mUpdateAnimation rescheduling, and is cleared once the reply is handled.
 */
package com.elrodor.mei;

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

public class PasswordActivity extends AppCompatActivity {
	
	private EditText		mEditTextCurrentPwd;
	private EditText 		mEditTextNewPassword1;
	private EditText 		mEditTextNewPassword2;
	private Button			mButtonChange;
    private ImageView		mImageViewRotator;
    private String			mToken;
	private String 			mPassword;
	private String 			mCurrentPassword;
    /**
     * Raw server reply. PostData writes it in the background and onPostExecute reads it. It stays
     * empty when the post returns nothing.
     */
    private String 			mJsonData;

	private CoordinatorLayout	mCoordinatorLayout;
    /**
     * True from the moment a post starts until onPostExecute finishes. It blocks double submission
     * and keeps the animation loop running.
     */
    private boolean 		mContinue;
    /**
     * Frame index for the spinner, cycling from 1 to 4. It starts at 0, so the first tick leaves
     * the image unchanged.
     */
    private int 			mCounter;
    /**
     * Two separate handlers let the submit delay and the animation be cancelled independently with
     * removeCallbacks.
     */
    private Handler 		mAnimateHandler = new Handler();
    private Handler 		mWebHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		//Show the Up button in the action bar.
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

        //Construct the rotating image view
        mImageViewRotator = (ImageView)findViewById(R.id.imageViewProgress);
        mImageViewRotator.setVisibility(View.INVISIBLE);
        mCounter = 0;
        mContinue = false;
        mJsonData = "";

		mEditTextCurrentPwd = (EditText)findViewById(R.id.editTextCurrentPwd);
		mEditTextNewPassword1 = (EditText)findViewById(R.id.editTextPassword1);
		mEditTextNewPassword2 = (EditText)findViewById(R.id.editTextPassword2);
		mButtonChange = (Button)findViewById(R.id.buttonChange);

		mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

		//Get shared preferences
		SharedPreferences settings = getSharedPreferences("Elrodor", MODE_PRIVATE);
		//Define token
		mToken = settings.getString("token", "");

		mButtonChange.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
                // Clicks while a post is in progress are ignored with no feedback.
                if(!mContinue) {
                    if(mToken != null && !mToken.isEmpty()) {
                        String strCurrent = mEditTextCurrentPwd.getText().toString();
                        String strNew = mEditTextNewPassword1.getText().toString();
                        // mPassword holds the confirmation entry, which equals the new password
                        // only once the checks below pass.
                        mPassword = mEditTextNewPassword2.getText().toString();
                            // Checks run in order and stop at the first failure: empty current,
                            // empty new, new shorter than 3 characters, new equal to current,
                            // confirmation mismatch. For example, current "abc" with new "ab"
                            // fails the length check before the equality check is reached.
                            if(strCurrent.isEmpty()) {
                                ShowSnack("Please enter current password");
                                mEditTextCurrentPwd.requestFocus();
                            } else if(strNew.isEmpty()){
                                ShowSnack("Please enter valid password");
                                mEditTextNewPassword1.requestFocus();
                            } else if(strNew.length() < 3) {
                                ShowSnack("Please enter at least 3 symbols");
                                mEditTextNewPassword1.requestFocus();
                            } else if(strCurrent.equals(strNew)) {
                                ShowSnack("Please enter different password");
                                mEditTextNewPassword1.setText("");
                                mEditTextNewPassword2.setText("");
                            } else if(!strNew.equals(mPassword)) {
                                ShowSnack("Please re-type valid password");
                                mEditTextNewPassword2.setText("");
                                mEditTextNewPassword2.requestFocus();
                            } else {
                                mCurrentPassword = strCurrent;
                                // Removing any pending post first means several taps within 500 ms
                                // schedule only one post.
                                mWebHandler.removeCallbacks(mPostDataTask);
                                mWebHandler.postDelayed(mPostDataTask, 500);
                            }

                        } else
                            ShowSnack("Please login with old password first");
                    }
			}
		});
	}
	
    /**
     * Function to show a Snackbar message on the screen
     * @param strMessage, message string to display
     */
    public void ShowSnack(String strMessage)
    {
        //Create the Snackbar
        Snackbar snackbar = Snackbar.make(mCoordinatorLayout, strMessage, Snackbar.LENGTH_LONG);
        TextView textView = (TextView)snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);
        textView.setCompoundDrawablePadding(40);
        snackbar.show();
    }
	
	/**
	 * Function that posts data
	 */
	public String PostData()
	{
		//Create NetHelper instance
		NetHelper netHelper = NetHelper.getInstance(this);
		// Each password is URL-encoded so characters such as & or = cannot split the form body. A
		// null field is sent as empty.
		String strMyPassword = "", strMyCurrent = "";
		try{ if(mPassword != null) strMyPassword = URLEncoder.encode(mPassword, "UTF-8");
			if(mCurrentPassword != null) strMyCurrent = URLEncoder.encode(mCurrentPassword, "UTF-8");
		} catch (UnsupportedEncodingException e) {e.printStackTrace();}
		// Cleared before the request so a failed post cannot leave an older reply here.
		mJsonData = "";
		//Execute https post; the server checks the current password before it takes the new one
		String strData = netHelper.executeHttpPost("https://conference-server.example/comet/PCHandler.ashx",
			"token=" + mToken + "&current=" + strMyCurrent + "&password=" + strMyPassword);

		// A null or empty reply leaves mJsonData empty, and onPostExecute reports that as a
		// failure to reach the server.
		if(strData != null && !strData.equals("")) mJsonData = strData;
		return mJsonData;
	}
    
    /**
     * Post data task
     */
    private Runnable mPostDataTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Checked again here because the task runs 500 ms after the click, and a post may have
            // started by then.
            if(!mContinue) {
                mContinue = true;
                mImageViewRotator.setVisibility(View.VISIBLE);
                mAnimateHandler.removeCallbacks(mUpdateAnimation);
                // The first animation tick comes 100 ms after the post starts.
                mAnimateHandler.postDelayed(mUpdateAnimation, 100);
                //Execute the async task
                new PostPasswordTask().execute("");
            }
        }
    };

    /**
     * Update animation task
     */
    private Runnable mUpdateAnimation = new Runnable()
    {
        @Override
        public void run()
        {
            // Counter 0 matches no case, so the very first tick only advances the counter.
            switch(mCounter) {
                case 1: mImageViewRotator.setImageResource(R.drawable.rotator1); break;
                case 2: mImageViewRotator.setImageResource(R.drawable.rotator2); break;
                case 3: mImageViewRotator.setImageResource(R.drawable.rotator3); break;
                case 4: mImageViewRotator.setImageResource(R.drawable.rotator4);
                default: break;
            }
            mCounter++;
            // Wraps 4 back to 1, which gives the frames 1, 2, 3, 4, 1 and so on every 200 ms. Once
            // mContinue is false, the next tick hides the spinner and stops rescheduling, so it
            // disappears up to 200 ms after the reply.
            if(mCounter > 4) mCounter = 1;
            //Schedule the animation
            if(mContinue) mAnimateHandler.postDelayed(mUpdateAnimation, 200);
            else mImageViewRotator.setVisibility(View.GONE);
        }
    };

    /**
     * Async task that posts the new password
     */
    private class PostPasswordTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected Long doInBackground(String... params)
        {
            // Runs off the main thread, so the network call in PostData does not block the UI. The
            // return value is unused because the reply travels through mJsonData.
            mJsonData = PostData();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {}

        @Override
        protected void onPostExecute(Long result)
        {
            if (mJsonData != null && !mJsonData.equals("")) {
                // The key is passed with its quotes, so a key such as "myresult" does not match
                // it.
                String strResult = GetJsonValue(mJsonData, "\"result\"");
                //Check for the result
                if (strResult.equals("true")) {
                    // Any value other than the exact text true, including the empty value returned
                    // when the key is absent, goes to the error branch.
                    ShowSnack("Successfully changed your password");
                    //Create the Handler object
                    Handler handler = new Handler();
                    //Execute with the delay
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Finishing after 2000 ms leaves time to read the success Snackbar.
                            finish();
                        }
                    }, 2000);
                } else {
                    String strNotice = GetJsonValue(mJsonData, "\"error\"");
                    // If the reply has no error key, GetJsonValue returns an empty string and the
                    // Snackbar shows empty text.
                    ShowSnack(strNotice);
                }
            } else
                ShowSnack("Can't post data to the server");
            // Cleared in every branch. This re-enables the button and lets the animation hide
            // itself on its next tick.
            mContinue = false;
        }

        /**
         * Function gets the value of the parameter
         * @param strToken token parameter to parse
         * @return token value
         */
        private String GetJsonValue(String strJson, String strToken) {
            // Scans the text for the first occurrence of the quoted key instead of parsing JSON.
            // For {"result":true,"error":""} with key "result", the text after the key is
            // :true,..., and after the colon it is true,"error":""}. Because that value is
            // unquoted, everything from the first comma or brace is cut off, which leaves true.
            // For {"error":"Bad password"}, the value starts with a quote, so the text between the
            // first two quotes, Bad password, is returned.
            String strValue = strJson;
            if (strValue.contains(strToken)) {
                strValue = strValue.substring(strValue.indexOf(strToken) + strToken.length());
                if(strValue.contains(":"))strValue = strValue.substring(strValue.indexOf(":") + 1).trim();
                if(!strValue.startsWith("\""))strValue = strValue.replaceAll("(?s)[,}].*", "").trim();
                if(strValue.contains("\""))strValue = strValue.substring(strValue.indexOf("\"") + 1);
                if(strValue.contains("\""))strValue = strValue.substring(0, strValue.indexOf("\""));
            } else strValue = "";
            return strValue;
        }
    }
}
