/*
 * Loads an agenda list from a web handler and shows one row per item, with time, session, and an
 * optional speaker and location. onCreate posts the fetch runnable after 500 ms. That runnable
 * starts GetAgendaContentTask, which parses a JSON array into mData off the UI thread, along with
 * a 100 ms frame animation that runs until the task's onPostExecute clears mContinue.
 * onPostExecute then wraps mData in an AgendaAdapter. The adapter's getView reuses rows and caches
 * their text views in a ViewHolder stored as the row tag.
 */
package com.elrodor.mei;

import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgendaActivity extends AppCompatActivity {

    /**
     * Posts the delayed fetch runnable, while the next handler drives the animation, so each can
     * be cancelled without touching the other.
     */
    private Handler                 mWebHandler = new Handler();
    private Handler                 mAnimateHandler = new Handler();
    /**
     * Busy flag shared by both runnables and the lifecycle methods: true while a fetch runs or the
     * activity is paused, and cleared by onPostExecute or onResume.
     */
    private boolean                 mContinue;
    private int                     mCounter;
    private ImageButton             mImageButtonSearch;
    /**
     * Parsed items. They are appended on the background thread, read by the adapter on the UI
     * thread and never cleared.
     */
    private Vector<AgendaItem>      mData;
    private ListView                mListAgenda;
    private GetAgendaContentTask    mTask;

    /**
     * One agenda entry. Location and speaker hold "" when the JSON item lacked them, and getView
     * treats "" as absent.
     */
    private class AgendaItem {

        private String mTime;
        private String mSession;
        private String mLocation;
        private String mSpeaker;

        AgendaItem(String strTime, String strSession, String strLocation, String strSpeaker) {
            mTime = strTime;
            mSession = strSession;
            mLocation = strLocation;
            mSpeaker = strSpeaker;
        }
    }

    /**
     * Caches the text views of one row. Each getter calls findViewById only on first use and
     * returns the stored view after that, so a row is searched once per view however often it is
     * recycled.
     */
    private class ViewHolder {
        private TextView  mTextTime = null;
        private TextView  mTextSession = null;
        private TextView  mTextSpeaker = null;
        private TextView  mTextLocation = null;
        private View      mRow = null;

        private ViewHolder(View row) {
            mRow = row;
        }

        private TextView getTime() {
            if (mTextTime == null) {
                mTextTime = (TextView) mRow.findViewById(R.id.textViewTime);
            }
            return mTextTime;
        }

        private TextView getSession() {
            if (mTextSession == null) {
                mTextSession = (TextView) mRow.findViewById(R.id.textViewSession);
            }
            return mTextSession;
        }

        private TextView getSpeaker() {
            if (mTextSpeaker == null) {
                mTextSpeaker = (TextView) mRow.findViewById(R.id.textViewSpeaker);
            }
            return mTextSpeaker;
        }

        private TextView getLocation() {
            if (mTextLocation == null) {
                mTextLocation = (TextView) mRow.findViewById(R.id.textViewLocation);
            }
            return mTextLocation;
        }
    }

    /**
     * Binds AgendaItem fields to rows built from item_agenda; it relies on mInflater, which
     * onCreate sets before any adapter is created.
     */
    private class AgendaAdapter extends ArrayAdapter<AgendaItem> {

        public AgendaAdapter(Context context, int resource,
                             int textViewResourceId, List<AgendaItem> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        /**
         * Reuses convertView when one is given; otherwise it inflates item_agenda and attaches a
         * new ViewHolder as the row's tag, so every row that reaches getTag has a holder.
         */
        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            AgendaItem   rowData = getItem(position);
            View         row;

            if (null == convertView) {
                row = mInflater.inflate(R.layout.item_agenda, parent, false);
                ViewHolder holder = new ViewHolder(row);
                row.setTag(holder);
            } else {
                row = convertView;
            }
            // Alternates backgrounds by position: even positions (0, 2, ...) get 0xF0F0F0F0, and
            // odd ones get 0xFFFFFFFF. The color is set on every call because a recycled row may
            // come from the other parity.
            if (position % 2 == 0) {
                row.setBackgroundColor(0xF0F0F0F0);
            } else {
                row.setBackgroundColor(0xFFFFFFFF);
            }
            ViewHolder mHolder = (ViewHolder) row.getTag();
            TextView mTextTime = mHolder.getTime();
            if(rowData != null ) {
                mTextTime.setText(rowData.mTime);
                TextView mTextSession = mHolder.getSession();
                mTextSession.setText(rowData.mSession);
                TextView mTextSpeaker = mHolder.getSpeaker();
                // Both branches set visibility because a recycled row may still carry GONE or
                // VISIBLE from the item it showed before. An empty speaker or location collapses
                // its view with GONE, so it takes no space.
                if(! rowData.mSpeaker.equals("")) {
                    mTextSpeaker.setText(rowData.mSpeaker);
                    mTextSpeaker.setVisibility(View.VISIBLE);
                } else {
                    mTextSpeaker.setVisibility(View.GONE);
                }
                TextView mTextLocation = mHolder.getLocation();
                if(! rowData.mLocation.equals("")) {
                    mTextLocation.setText(rowData.mLocation);
                    mTextLocation.setVisibility(View.VISIBLE);
                } else {
                    mTextLocation.setVisibility(View.GONE);
                }
            }
            return row;
        }
    }

    /**
     * Starts a fetch only while mContinue is clear, and sets the flag first so that a repeated
     * post cannot run two tasks at once. It also restarts the single animation loop.
     */
    private Runnable    mUpdateAgendaTask = new Runnable() {
        public void run() {
            if (! mContinue) {
                mContinue = true;
                mImageButtonSearch.setVisibility(View.VISIBLE);
                mAnimateHandler.removeCallbacks(mUpdateAnimation);
                mAnimateHandler.postDelayed(mUpdateAnimation, 100);
                mTask = new GetAgendaContentTask();
                mTask.execute("");
            }
        }
    };

    /**
     * Shows frame mCounter (1 to 9; the initial 0 shows nothing), then advances it, wrapping from
     * 10 back to 1. It reposts every 100 ms while mContinue is true and hides the button on the
     * first tick after the flag turns false.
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
     * Assigned in onCreate and used by AgendaAdapter.getView. Adapters are built only in
     * onPostExecute, after this is set.
     */
    private LayoutInflater          mInflater;
    public ImageLoader              mImageLoader;

    /**
     * Binds the toolbar and list, creates the empty item vector and the inflater, and schedules
     * the first fetch after 500 ms, removing any pending one first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agenda);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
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
        mImageButtonSearch = (ImageButton) findViewById(R.id.imageButtonSearch);
        mImageButtonSearch.setAdjustViewBounds(true);
        mImageButtonSearch.setVisibility(View.INVISIBLE);
        mImageLoader = new ImageLoader(getApplicationContext());
        mContinue = false;
        mData = new Vector<>();
        mListAgenda = (ListView) findViewById(R.id.listAgenda);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mWebHandler.removeCallbacks(mUpdateAgendaTask);
        mWebHandler.postDelayed(mUpdateAgendaTask, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, the raised flag keeps a pending fetch runnable from starting; onResume
        // clears it if no task is running.
        mContinue = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A running fetch keeps its busy flag until it ends, and a fetch that the pause held back
        // is posted again.
        if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED)
            mContinue = false;
        // The fetch is reposted only when no task has ever been created, so items are fetched once
        // per activity instance and mData is not filled twice.
        if (mTask == null) {
            mWebHandler.removeCallbacks(mUpdateAgendaTask);
            mWebHandler.postDelayed(mUpdateAgendaTask, 500);
        }
    }

    /**
     * Fetches and parses on the background thread. The results go into mData instead of the Long
     * result, which is always null.
     */
    private class GetAgendaContentTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected Long doInBackground(String... params) {

            JSONArray arrayData;

            NetHelper helper = NetHelper.getInstance(AgendaActivity.this);
            // A null or empty reply skips parsing and leaves mData empty, so onPostExecute sets no
            // adapter.
            String strData = helper.executeHttpGet("http://service.example/comet/MAHandler.ashx");
            if(strData != null && !strData.equals("")) {
                try {
                    // A reply that is not a JSON array throws JSONException here, which is
                    // printed; no items are added.
                    arrayData = new JSONArray(strData);
                    // isNull(0) is true for an empty array or for a null first element, and either
                    // case adds no items.
                    if(! arrayData.isNull(0)) {
                        for(int i = 0; i < arrayData.length(); i++) {
                            // getJSONObject throws JSONException for an element that is not an
                            // object, which ends the loop; items added before it are kept.
                            JSONObject json = arrayData.getJSONObject(i);
                            try {
                                String  strLocation;
                                // JSONObject.get throws JSONException for a missing key rather
                                // than returning null, so the optional location and speaker are
                                // looked for with has. A JSON null value gives the string "null".
                                if(json.has("location")) {
                                    strLocation = json.get("location").toString();
                                } else {
                                    strLocation = "";
                                }
                                String  strSpeaker;
                                if(json.has("speaker")) {
                                    strSpeaker = json.get("speaker").toString();
                                } else {
                                    strSpeaker = "";
                                }
                                // "time" and "session" have no fallback, so a missing key throws,
                                // which is caught outside the loop and ends parsing. Items added
                                // before it are kept.
                                AgendaItem  agendaItem = new AgendaItem(
                                        json.get("time").toString(),
                                        json.get("session").toString(),
                                        strLocation,
                                        strSpeaker);
                                mData.add(agendaItem);
                            } catch (StringIndexOutOfBoundsException e) {
                                // An item that throws StringIndexOutOfBoundsException is skipped,
                                // and the loop moves on to the next one.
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

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Long result) {

            // The adapter is set only when at least one item was parsed; otherwise the list keeps
            // whatever it showed.
            if(mData.size() > 0) {
                // getView is overridden and inflates item_agenda itself, so rows are built from
                // that layout.
                AgendaAdapter adapter = new AgendaAdapter(AgendaActivity.this,
                        R.layout.activity_agenda, R.layout.item_agenda, mData);
                mListAgenda.setAdapter(adapter);

            }
            // Clearing the flag ends the animation on its next tick, whether or not any items
            // arrived.
            mContinue = false;
        }
    }
}
