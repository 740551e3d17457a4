/*
 * A chat screen between the logged-in user and one attendee, which polls the server for the
 * conversation. onCreate reads the avatar path, the attendee id and the title from the extra, and
 * the token from preferences. onResume schedules mUpdateMessagesTask, whose GetMessagesTask posts
 * the token and id. On the main thread it then replaces the list when it changed, and schedules
 * the next poll five seconds later while the screen is resumed. The send button starts a
 * SendMessageTask, which posts the text and, on success, clears the box and triggers an immediate
 * poll.
 */
package com.elrodor.mei;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat between the logged-in user and one attendee. The extra "userdata" is the cached avatar's
 * path, the attendee's id and name, joined by '|'.
 */
public class RoomActivity extends AppCompatActivity {

    private Handler mWebHandler = new Handler();
    /**
     * True from the start of a poll until its onPostExecute, so a run of mUpdateMessagesTask
     * during a poll starts nothing.
     */
    private boolean mContinue;
    /**
     * Read after each poll to decide whether to schedule the next one; it is false after onPause,
     * so polling stops while the screen is hidden.
     */
    private boolean mResumed;
    private String mToken;
    private String mUserID;
    /**
     * The text being sent; while it is non-null a SendMessageTask is running, which blocks a
     * second send.
     */
    private String mText;
    /**
     * Backs mAdapter and is only ever changed in place, so the adapter keeps showing this same
     * list.
     */
    private Vector<String> mData;
    private ArrayAdapter<String> mAdapter;
    private EditText mEditTextMessage;
    private CoordinatorLayout mCoordinatorLayout;

    /**
     * Loads the messages when resumed and no load is running; each load schedules the next.
     */
    private Runnable mUpdateMessagesTask = new Runnable() {
        @Override
        public void run() {
            if (!mContinue) {
                mContinue = true;
                new GetMessagesTask().execute("");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room);

        // The limit of 3 keeps any '|' in the name inside userData[2]; for example
        // "/c/a.png|42|Ann|B" gives the path "/c/a.png", the id "42" and the name "Ann|B". An
        // extra with fewer than three parts makes the lookups below throw.
        String[] userData = getIntent().getStringExtra("userdata").split("\\|", 3);
        mUserID = userData[1];

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(userData[2]);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // decodeFile yields null for a missing or unreadable path, and the placeholder is shown
        // instead.
        Bitmap avatar = BitmapFactory.decodeFile(userData[0]);
        ImageView imageViewAvatar = (ImageView) findViewById(R.id.imageViewAvatar);
        if (avatar != null)
            imageViewAvatar.setImageBitmap(avatar);
        else
            imageViewAvatar.setImageResource(R.drawable.avatar);

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        mToken = getSharedPreferences("Elrodor", MODE_PRIVATE).getString("token", "");
        mData = new Vector<>();
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mData);
        ((ListView) findViewById(R.id.listMessages)).setAdapter(mAdapter);

        mEditTextMessage = (EditText) findViewById(R.id.editTextMessage);
        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strText = mEditTextMessage.getText().toString().trim();
                // Blank text is ignored, and so is a tap while a send is still running.
                if (!strText.isEmpty() && mText == null) {
                    mText = strText;
                    new SendMessageTask().execute("");
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        // Removing the pending run stops polling. A poll that is already running still finishes,
        // but it sees mResumed false and schedules nothing.
        mWebHandler.removeCallbacks(mUpdateMessagesTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        // Clearing first means a quick pause and resume leaves one pending run, not two; the first
        // poll comes after half a second.
        mWebHandler.removeCallbacks(mUpdateMessagesTask);
        mWebHandler.postDelayed(mUpdateMessagesTask, 500);
    }

    public void ShowSnack(String strText) {
        Snackbar snackbar = Snackbar.make(mCoordinatorLayout, strText, Snackbar.LENGTH_LONG);
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);
        textView.setCompoundDrawablePadding(40);
        snackbar.show();
    }

    /**
     * Encoding each form value lets a token, id or text containing '&', '=' or spaces reach the
     * server intact.
     */
    private String encode(String strValue) {
        try {
            return URLEncoder.encode(strValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Fetches the messages between the user and the attendee, oldest first.
     */
    private class GetMessagesTask extends AsyncTask<String, Integer, Long> {
        private final Vector<String> mMessages = new Vector<>();
        private String mError;

        @Override
        protected Long doInBackground(String... params) {
            String strData = NetHelper.getInstance(RoomActivity.this).executeHttpPost(
                    "http://api.example/comet/RMHandler.ashx", "token=" + encode(mToken) + "&id=" + encode(mUserID));
            // A null or empty reply leaves both mError and mMessages empty, so onPostExecute keeps
            // the current list and shows no snack.
            if (strData != null && !strData.equals("")) {
                try {
                    // A reply starting with '{' is an error object. Any other reply is read as an
                    // array of objects with "from" and "text", each shown as, for example, "Ann:
                    // hello".
                    if (strData.trim().startsWith("{")) {
                        mError = new JSONObject(strData).optString("error");
                    } else {
                        JSONArray arrayData = new JSONArray(strData);
                        for (int i = 0; i < arrayData.length(); i++) {
                            JSONObject json = arrayData.getJSONObject(i);
                            mMessages.add(json.getString("from") + ": " + json.getString("text"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            if (mError != null && !mError.isEmpty()) {
                ShowSnack(mError);
            } else if (!mMessages.equals(mData)) {
                mData.clear();
                mData.addAll(mMessages);
                mAdapter.notifyDataSetChanged();
            }
            // Cleared before rescheduling, so that the next mUpdateMessagesTask run can start a
            // poll.
            mContinue = false;
            // Every few seconds while the screen is shown.
            if (mResumed) {
                mWebHandler.removeCallbacks(mUpdateMessagesTask);
                mWebHandler.postDelayed(mUpdateMessagesTask, 5000);
            }
        }
    }

    /**
     * Sends the typed message, then reloads the list.
     */
    private class SendMessageTask extends AsyncTask<String, Integer, Long> {
        private String mReply;

        @Override
        protected Long doInBackground(String... params) {
            mReply = NetHelper.getInstance(RoomActivity.this).executeHttpPost("http://api.example/comet/SMHandler.ashx",
                    "token=" + encode(mToken) + "&id=" + encode(mUserID) + "&text=" + encode(mText));
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Cleared first, so another message can be sent whatever the outcome of this one.
            mText = null;
            if (mReply == null || mReply.isEmpty()) {
                ShowSnack("Can't post data to the server");
                return;
            }
            try {
                JSONObject json = new JSONObject(mReply);
                // Success is the string "true" under "result"; any other reply shows its "error"
                // text.
                if (json.optString("result").equals("true")) {
                    mEditTextMessage.setText("");
                    // Replacing the pending poll with an immediate one shows the sent message
                    // without a five-second wait. If a poll is already running, mContinue makes
                    // this run do nothing.
                    mWebHandler.removeCallbacks(mUpdateMessagesTask);
                    mWebHandler.post(mUpdateMessagesTask);
                } else {
                    ShowSnack(json.optString("error"));
                }
            } catch (JSONException e) {
                // A reply that is not a JSON object shows the parser's message.
                ShowSnack(e.getMessage());
            }
        }
    }
}
