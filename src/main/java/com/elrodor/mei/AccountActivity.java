/*
 * Shows the signed-in user's account profile: it reads a saved token, posts it to a web handler on
 * a background task, and fills name, title, company, email, phone and avatar from the JSON reply.
 * onCreate posts the fetch runnable with a 500 ms delay. That runnable starts
 * GetAccountContentTask and a 100 ms frame animation on the search button, and onPostExecute
 * renders the reply. The mContinue flag is shared by all of them: it is true while a fetch runs or
 * the activity is paused, blocks a new fetch and keeps the animation looping, and clearing it
 * stops both.
 */
package com.elrodor.mei;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity {

    private Handler                 mWebHandler = new Handler();
    private Handler                 mAnimateHandler = new Handler();
    private CoordinatorLayout       mCoordinatorLayout = null;
    /**
     * Animation frame index. It starts at 0, which matches no frame, so the first tick only
     * advances it to 1; after that it cycles 1 to 9.
     */
    private int                     mCounter;
    /**
     * Busy flag read by both runnables. It is true from the moment a fetch starts until
     * onPostExecute ends it, and onPause also sets it so that a delayed fetch cannot start while
     * the activity is paused.
     */
    private boolean                 mContinue;
    private String                  mToken;
    /**
     * Raw reply, written on the background thread and read in onPostExecute. A null or empty reply
     * leaves any earlier value in place.
     */
    private String                  mAccountData;
    private TextView                mTextViewName;
    private TextView                mTextViewTitle;
    private TextView                mTextViewCompany;
    private TextView                mTextViewEmail;
    private TextView                mTextViewPhone;
    private Button                  mButtonRequest;
    private ImageButton             mImageButtonSearch;
    private ImageView               mImageViewAvatar;
    public ImageLoader              mImageLoader;
    /**
     * Last started fetch. onResume reads null here as "no fetch has ever started".
     */
    private GetAccountContentTask   mTask;

    /**
     * Starts a fetch only when the busy flag is clear, and sets the flag first so that a second
     * post of this runnable cannot start a parallel task. The animation callback is removed before
     * it is posted again, so only one animation loop runs.
     */
    private Runnable    mUpdateAccountTask = new Runnable() {
        public void run() {
            if (!mContinue) {
                mContinue = true;
                mImageButtonSearch.setVisibility(View.VISIBLE);
                mAnimateHandler.removeCallbacks(mUpdateAnimation);
                mAnimateHandler.postDelayed(mUpdateAnimation, 100);
                mTask = new GetAccountContentTask();
                mTask.execute("");
            }
        }
    };

    /**
     * Shows one reload frame per 100 ms tick and reposts itself while mContinue is true; once the
     * flag is false, the next tick hides the button instead of posting again. Example: mCounter 9
     * shows reload9, becomes 10 and wraps to 1, so a full turn takes 900 ms.
     */
    private Runnable    mUpdateAnimation = new Runnable() {
        public void run() {
            switch (mCounter) {
                case 1:
                    mImageButtonSearch.setImageResource(R.drawable.reload1);
                    break;
                case 2:
                    mImageButtonSearch.setImageResource(R.drawable.reload2);
                    break;
                case 3:
                    mImageButtonSearch.setImageResource(R.drawable.reload3);
                    break;
                case 4:
                    mImageButtonSearch.setImageResource(R.drawable.reload4);
                    break;
                case 5:
                    mImageButtonSearch.setImageResource(R.drawable.reload5);
                    break;
                case 6:
                    mImageButtonSearch.setImageResource(R.drawable.reload6);
                    break;
                case 7:
                    mImageButtonSearch.setImageResource(R.drawable.reload7);
                    break;
                case 8:
                    mImageButtonSearch.setImageResource(R.drawable.reload8);
                    break;
                case 9:
                    mImageButtonSearch.setImageResource(R.drawable.reload9);
                    break;
            }
            mCounter++;
            if (mCounter > 9) {
                mCounter = 1;
            }
            if (mContinue) {
                mAnimateHandler.postDelayed(mUpdateAnimation, 100);
            } else {
                mImageButtonSearch.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Binds the views, reads the saved token and schedules the first fetch. The views must be
     * bound before the delayed runnable touches the search button.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar's up arrow behaves like the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mImageButtonSearch = (ImageButton) findViewById(R.id.imageButtonSearch);
        mImageButtonSearch.setAdjustViewBounds(true);
        mImageButtonSearch.setVisibility(View.INVISIBLE);
        mImageViewAvatar = (ImageView) findViewById(R.id.imageViewAvatar);
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        mTextViewName = (TextView) findViewById(R.id.textViewName);
        mTextViewTitle = (TextView) findViewById(R.id.textViewTitle);
        mTextViewCompany = (TextView) findViewById(R.id.textViewCompany);
        mTextViewEmail = (TextView) findViewById(R.id.textViewEmail);
        mTextViewPhone = (TextView) findViewById(R.id.textViewPhone);
        mImageLoader = new ImageLoader(getApplicationContext());
        mContinue = false;
        SharedPreferences prefs = AccountActivity.this.getSharedPreferences("Elrodor", Context.MODE_PRIVATE);
        // When no token is stored, this is the empty string, and the request is still sent with
        // it.
        mToken = prefs.getString("token", "");
        mButtonRequest = (Button) findViewById(R.id.buttonRequest);
        // OR-ing in the underline flag keeps the button's existing paint flags.
        mButtonRequest.setPaintFlags(mButtonRequest.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mButtonRequest.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View view) {
                                                  // The request link opens PasswordActivity on top of
                                                  // this screen.
                                                  Intent iPwd = new Intent(AccountActivity.this, PasswordActivity.class);
                                                  startActivity(iPwd);
                                              }
                                          }
        );
        // Removing pending posts first means at most one fetch runnable is queued.
        mWebHandler.removeCallbacks(mUpdateAccountTask);
        mWebHandler.postDelayed(mUpdateAccountTask, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Raising the flag while paused stops a pending fetch runnable from starting; onResume
        // clears it again unless a task is still running.
        mContinue = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate, so the fetch posted with a 500 ms delay sees false here
        // and starts.
        // A running fetch keeps its busy flag until it ends, and a fetch that the pause held back
        // is posted again.
        if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED)
            mContinue = false;
        // The fetch is posted again only when no task was ever created, so a finished fetch is not
        // repeated and the profile loads once per activity instance.
        if (mTask == null) {
            mWebHandler.removeCallbacks(mUpdateAccountTask);
            mWebHandler.postDelayed(mUpdateAccountTask, 500);
        }
    }

   /**
    * Shows a long Snackbar on the coordinator layout. It looks up the Snackbar's own text view by
    * the snackbar_text id to center the text vertically and to put a warning icon, with 40 px
    * padding, to the left of the message.
    */
   public void ShowSnack(String strText) {
        Snackbar snackbar = Snackbar.make(mCoordinatorLayout, strText, Snackbar.LENGTH_LONG);
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);
        textView.setCompoundDrawablePadding(40);
        snackbar.show();
    }

    /**
     * Fetches the profile off the UI thread and renders it on the UI thread. The Long result is
     * always null; doInBackground stores the reply in mAccountData, and onPostExecute reads it
     * from there.
     */
    private class GetAccountContentTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected Long doInBackground(String... params) {

            // Posts the form body token=<saved token> and keeps the reply only when it is
            // non-empty.
            NetHelper helper = NetHelper.getInstance(AccountActivity.this);
            String strData = helper.executeHttpPost(
                    "https://service.example/comet/ADHandler.ashx","token=" + mToken);
            if(strData != null && !strData.equals("")) {
                mAccountData = strData;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Long result) {

            // An empty or missing reply skips rendering, but the flag is still cleared at the end.
            if(mAccountData != null && !mAccountData.isEmpty()) {
                try {
                    // A reply that is not a JSON object throws JSONException, and its message is
                    // shown in a Snackbar. Fields are filled only from a non-empty object.
                    JSONObject json = new JSONObject(mAccountData);
                    if(json.length() > 0) {
                        if(json.has("avatar")) {
                            String strAvatar = json.get("avatar").toString();
                            if(! strAvatar.equals("")) {
                                mImageLoader.DisplayImage(strAvatar, AccountActivity.this, mImageViewAvatar);
                            }
                        }
                        // The name is first_name alone, or first_name, a space and last_name when
                        // both are non-empty; for example "Ana" with "" gives "Ana". An empty
                        // first_name leaves the name view unchanged even when last_name is set.
                        if(json.has("first_name")) {
                            String strUser = json.get("first_name").toString();
                            if(! strUser.equals("")) {
                                if(json.has("last_name")) {
                                    String strSecond = json.get("last_name").toString();
                                    if(! strSecond.equals("")) {
                                        strUser = strUser + " " + strSecond;
                                    }
                                }
                                mTextViewName.setText(strUser);
                            }
                        }
                        if(json.has("title")) {
                            mTextViewTitle.setText(json.get("title").toString());
                        }
                        if(json.has("company")) {
                            mTextViewCompany.setText(json.get("company").toString());
                        }
                        if(json.has("email")) {
                            mTextViewEmail.setText(json.get("email").toString());
                        }
                        if(json.has("phone")) {
                            mTextViewPhone.setText(json.get("phone").toString());
                        }
                        // An "error" key is shown as a Snackbar, but the fields above are still
                        // filled from the same object.
                        if(json.has("error")) {
                            ShowSnack(json.get("error").toString());
                        }
                        // The password request link appears only after a non-empty object has been
                        // parsed.
                        mButtonRequest.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    ShowSnack(e.getMessage());
                    e.printStackTrace();
                }
            }
            // Clearing the flag here, on success or failure alike, lets the next animation tick
            // hide the button.
            mContinue = false;
        }
    }
}
