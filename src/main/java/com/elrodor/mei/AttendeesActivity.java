/*
 * Shows a list of people fetched as a JSON array from a web address, with an animated reload icon
 * while the fetch runs. onCreate posts a delayed runnable that sets the shared busy flag
 * mContinue, starts the icon animation and launches a background task. The task parses each JSON
 * object into an AttendeeItem appended to mData, then binds mData to the ListView on the UI thread
 * and clears the flag, which lets the animation loop hide the icon. The adapter reuses row views
 * through a holder, hides empty title and company lines, loads avatars through ImageLoader and
 * wires a chat button that opens RoomActivity with a pipe-joined string. onPause and onResume
 * toggle the flag so that a fetch neither starts while paused nor is lost.
 */
package com.elrodor.mei;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeesActivity extends AppCompatActivity {

    /**
     * Button used only as a busy indicator: visible while a fetch runs, with its image swapped
     * frame by frame by mUpdateAnimation.
     */
    private ImageButton mImageButtonSearch;
    private LayoutInflater mInflater;
    /**
     * Filled by doInBackground off the UI thread and read on the UI thread in onPostExecute, where
     * it becomes the adapter's backing list.
     */
    private Vector<AttendeeItem> mData;
    private ListView mListAttendees;

    /**
     * Current animation frame, 1 to 9. It starts at 0, so the first tick matches no case, draws
     * nothing and moves to 1.
     */
    private int mCounter;
    /**
     * Busy flag shared by the fetch runnable, the task, the animation loop and the lifecycle
     * methods. It is true while a fetch runs or while the activity is paused.
     */
    private boolean mContinue;

    /**
     * Displays each row's avatar, and its fileCache supplies the local file path that the chat
     * button passes on.
     */
    public ImageLoader mImageLoader;
    /**
     * Read from the "userid" preference, empty when unset. The row whose id equals it gets no chat
     * button.
     */
    private String mMyUserID;

    /**
     * The last task started. It stays null until the first fetch begins, which onResume uses to
     * tell whether one was ever started.
     */
    private GetAttendeesContentTask mTask;
    /**
     * Both handlers are built with no looper argument, so they post to the thread that creates the
     * activity, and their runnables run there.
     */
    private Handler mWebHandler = new Handler();
    private Handler mAnimateHandler = new Handler();
    /**
     * Runs 500 ms after onCreate, and after a resume when a pause held it back. The mContinue
     * guard keeps a second fetch from starting while one is in flight, or while the activity is
     * paused, since onPause sets the flag to true.
     */
    private Runnable mUpdateAttendeesTask = new Runnable() {
        @Override
        public void run() {
            if(!mContinue)
            {
                mContinue = true;

                mImageButtonSearch.setVisibility(View.VISIBLE);
                // Removing before posting keeps a single animation loop running even if an older
                // one is still queued.
                mAnimateHandler.removeCallbacks(mUpdateAnimation);
                mAnimateHandler.postDelayed(mUpdateAnimation, 100);

                // A new task is built for each fetch because an AsyncTask instance can be executed
                // only once. The "" argument is ignored, since doInBackground reads getListUrl.
                mTask = new GetAttendeesContentTask();
                mTask.execute("");
            }
        }
    };

    /**
     * Animation loop: every 100 ms it shows the next of nine reload frames and reschedules itself
     * while the busy flag holds. After the flag clears, the next tick hides the button and stops
     * the loop.
     */
    private Runnable mUpdateAnimation = new Runnable() {
        @Override
        public void run() {

            switch(mCounter)
            {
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

            // Example: at mCounter 9 the tick shows reload9, the counter becomes 10 and resets to
            // 1, so the next tick shows reload1.
            mCounter++;

            if(mCounter > 9)
                mCounter = 1;

            if(mContinue)
                mAnimateHandler.postDelayed(mUpdateAnimation, 100);
            else
                mImageButtonSearch.setVisibility(View.INVISIBLE);

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendees);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The up arrow is only shown when an action bar exists; the toolbar's navigation click
        // below acts as Back either way.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mImageButtonSearch = (ImageButton)findViewById(R.id.imageButtonSearch);
        mImageButtonSearch.setAdjustViewBounds(true);
        mImageButtonSearch.setVisibility(View.INVISIBLE);

        mImageLoader=new ImageLoader(getApplicationContext());

        mContinue = false;
        // The user id is read once per creation; a change to the preference is not seen until the
        // activity is created again.
        mMyUserID = getSharedPreferences("Elrodor", MODE_PRIVATE).getString("userid", "");

        mData = new Vector<AttendeeItem>();
        mListAttendees = (ListView)findViewById(R.id.listAttendees);

        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Removing any queued fetch first means at most one is pending. The first fetch starts 500
        // ms after creation.
        mWebHandler.removeCallbacks(mUpdateAttendeesTask);
        mWebHandler.postDelayed(mUpdateAttendeesTask, 500);
    }

    /**
     * The list's address; SpeakersActivity lists the speakers through the same screen.
     */
    protected String getListUrl() {
        return "http://events-host.example/comet/ATHandler.ashx";
    }

    /**
     * Whether the rows offer a chat with the person.
     */
    protected boolean hasChat() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Setting the flag while paused blocks a pending fetch from starting. It also keeps the
        // spinner loop running until the fetch ends or onResume clears the flag.
        mContinue = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A running fetch keeps its busy flag until it ends, and a fetch that the pause held back
        // is posted again.
        if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED)
            mContinue = false;
        if (mTask == null) {
            mWebHandler.removeCallbacks(mUpdateAttendeesTask);
            mWebHandler.postDelayed(mUpdateAttendeesTask, 500);
        }
    }

    /**
     * Background fetch. doInBackground downloads and parses the list into mData, and onPostExecute
     * binds it on the UI thread. The Long result is always null and is not used.
     */
    private class GetAttendeesContentTask extends AsyncTask<String, Integer, Long> {

        // This is called each time you call publishProgress()
        protected void onProgressUpdate(Integer... progress) {
        }

        // This is called when doInBackground() is finished
        protected void onPostExecute(Long result) {
            // The adapter is only set when at least one item exists, so an empty or failed fetch
            // leaves the list as it was. The flag is cleared in both cases, which stops the
            // spinner.
            if (mData.size() > 0) {
                // The item layout goes in as the text-view resource id, but getView inflates
                // item_attendee itself, so ArrayAdapter never builds rows from these ids.
                AttendeesAdapter adapter = new AttendeesAdapter(AttendeesActivity.this, R.layout.activity_attendees, R.layout.item_attendee, mData);
                mListAttendees.setAdapter(adapter);
            }

            mContinue = false;
        }

        // This is the code that does the 'long-running work'
        @Override
        protected Long doInBackground(String... strURL) {

            // A null or empty response skips parsing, leaving mData unchanged.
            String strData = NetHelper.getInstance(AttendeesActivity.this).executeHttpGet(getListUrl());

            if (strData != null && !strData.equals("")) {
                try {
                    // A JSONException anywhere, including a missing id, name or avatar field in
                    // one object, ends parsing of the remaining objects, while items already added
                    // stay in mData.
                    JSONArray arrayData = new JSONArray(strData);

                    // JSONArray.isNull is true for an index past the end, so an empty array, or
                    // one whose first element is JSON null, adds nothing.
                    if (!arrayData.isNull(0)) {
                        //copy data
                        for (int i = 0; i < arrayData.length(); i++) {
                            JSONObject json = arrayData.getJSONObject(i);

                            // Only a StringIndexOutOfBoundsException is caught per object; it
                            // drops that one attendee and the loop goes on.
                            try {
                                // json.get(...).toString() would turn a JSON null into the text
                                // "null", so a null or missing title or company is read as an
                                // empty string, which hides its row later.
                                AttendeeItem attendeeItem = new AttendeeItem(
                                        json.get("id").toString(),
                                        json.get("first_name").toString(),
                                        json.get("last_name").toString(),
                                        json.isNull("title") ? "" : json.get("title").toString(),
                                        json.isNull("company") ? "" : json.get("company").toString(),
                                        json.get("avatar").toString());

                                mData.add(attendeeItem);
                            } catch (StringIndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            return null;
        }
    }

    /**
     * One list row. mName joins first and last name, and mTitle and mCompany are "" when absent.
     */
    private class AttendeeItem
    {
        private String mID;
        private String mTitle;
        private String mName;
        private String mCompany;
        private String mImageLink;

        AttendeeItem(String strID,
                     String strFirstName,
                     String strLastName,
                     String strTitle,
                     String strCompany,
                     String strAvatar)
        {
            mID = strID;

            mName = strFirstName;
            // Example: "Ann" and "Lee" give "Ann Lee", while "Ann" with an empty last name stays
            // "Ann" with no trailing space.
            if(!(strLastName.equals("")))
                mName += " " + strLastName;

            mTitle = strTitle;
            mCompany = strCompany;
            mImageLink = strAvatar;
        }
    }

    /**
     * Caches a row's child views. Each lookup runs findViewById once, on first use, and later
     * binds of the recycled row reuse the stored view.
     */
    private class ViewHolder
    {
        private View mRow;
        private ImageView mImageIcon = null;
        private ImageView mImageChat = null;
        private TextView mTextName = null;
        private TextView mTextTitle = null;
        private TextView mTextCompany = null;

        private ViewHolder(View row)
        {
            mRow = row;
        }

        private ImageView getIcon()
        {
            if(mImageIcon == null)
            {
                mImageIcon = (ImageView)mRow.findViewById(R.id.imageViewAvatar);
            }

            return mImageIcon;
        }

        private ImageView getChat()
        {
            if(mImageChat == null)
            {
                mImageChat = (ImageView)mRow.findViewById(R.id.imageViewChat);
            }

            return mImageChat;
        }

        private TextView getName()
        {
            if(mTextName == null)
            {
                mTextName = (TextView)mRow.findViewById(R.id.textViewName);
            }

            return mTextName;
        }

        private TextView getTitle()
        {
            if(mTextTitle == null)
            {
                mTextTitle = (TextView)mRow.findViewById(R.id.textViewTitle);
            }

            return mTextTitle;
        }

        private TextView getCompany()
        {
            if(mTextCompany == null)
            {
                mTextCompany = (TextView)mRow.findViewById(R.id.textViewCompany);
            }

            return mTextCompany;
        }
    }

    private class AttendeesAdapter extends ArrayAdapter<AttendeeItem> {

        public AttendeesAdapter(Context context, int resource, int textViewResourceId,
                              List<AttendeeItem> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            AttendeeItem rowData = getItem(position);

            // Only a newly inflated row gets a holder, stored as its tag; recycled rows already
            // carry theirs.
            if(null == convertView)
            {
                convertView = mInflater.inflate(R.layout.item_attendee, parent, false);
                ViewHolder holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            // Even positions get the ARGB colour 0xF0F0F0F0 and odd ones opaque white. Both
            // branches set a colour because a recycled view may come from a row of the other
            // parity.
            if (position % 2 == 0)
                convertView.setBackgroundColor(0xF0F0F0F0);
            else
                convertView.setBackgroundColor(0xFFFFFFFF);

            ViewHolder holder = (ViewHolder)convertView.getTag();
            TextView mTextName = holder.getName();
            // When the item is null the recycled view keeps whatever it showed before.
            if(rowData != null)
            {
                mTextName.setText(rowData.mName);

                TextView mTextTitle = holder.getTitle();
                // GONE removes an empty line from the layout. The else branch sets VISIBLE again,
                // since a recycled view may have been hidden for an earlier row.
                if(rowData.mTitle.equals(""))
                {
                    mTextTitle.setVisibility(View.GONE);
                }
                else
                {
                    mTextTitle.setText(rowData.mTitle);
                    mTextTitle.setVisibility(View.VISIBLE);
                }

                TextView mTextCompany = holder.getCompany();
                if(rowData.mCompany.equals(""))
                {
                    mTextCompany.setVisibility(View.GONE);
                }
                else
                {
                    mTextCompany.setText(rowData.mCompany);
                    mTextCompany.setVisibility(View.VISIBLE);
                }

                ImageView mImageIcon = holder.getIcon();
                // An empty link shows the placeholder, not the image the recycled view last showed.
                if(rowData.mImageLink != null && !rowData.mImageLink.equals(""))
                {
                    mImageLoader.DisplayImage(rowData.mImageLink, AttendeesActivity.this, mImageIcon);
                }
                else
                {
                    mImageIcon.setImageResource(R.drawable.avatar);
                }

                ImageView mImageChat = holder.getChat();
                // The user's own row, and every row of a list without chat, gets no chat button.
                // INVISIBLE keeps its space in the layout.
                if(!hasChat() || rowData.mID.equals(mMyUserID))
                {
                    mImageChat.setVisibility(View.INVISIBLE);
                }
                else
                {
                    mImageChat.setVisibility(View.VISIBLE);

                    // The chat data is the avatar's cache file path, id and display name joined by
                    // "|", for example a path then "|42|Ann Lee". It is stored as the button's tag
                    // and sent to RoomActivity as the "userdata" extra.
                    File f = mImageLoader.fileCache.getFile(rowData.mImageLink);
                    String strUserData = f.getPath() + "|" + rowData.mID + "|" + rowData.mName;

                    // The click listener reads the tag when it runs, so it sends whichever row the
                    // recycled button was last bound to.
                    mImageChat.setTag(strUserData);

                    mImageChat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Intent iRoom = new Intent(AttendeesActivity.this, RoomActivity.class);
                            iRoom.putExtra("userdata", (String)view.getTag());
                            startActivity(iRoom);
                        }
                    });
                }
            }

            return convertView;
        }
    }
}
