/*
 * Shows a list of events fetched as JSON from a web endpoint. Half a second after creation,
 * mUpdateEventsTask starts a GetEventsContentTask and the reload-button animation. The task's
 * background step parses the response into EventItem objects appended to mData. Its completion
 * step binds mData to the list through EventsAdapter and clears mContinue. mContinue is the shared
 * busy flag: it stops a second fetch from starting, keeps the animation reposting itself, and its
 * clearing ends the animation on the next tick.
 */
package com.elrodor.mei;

import android.app.ProgressDialog;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsActivity extends AppCompatActivity {

	/**
	 * Filled by the background task and handed by reference to the adapter, so the list shows
	 * whatever this vector holds.
	 */
	private Vector<EventItem> mData;
	private LayoutInflater mInflater;
	/**
	 * True while a fetch runs or the activity is paused; false only when a new fetch may start.
	 */
	private boolean mContinue;
	private ProgressDialog mProgressDialog;
	private ListView mListEvents;
	private GetEventsContentTask mTask;
	public ImageLoader mImageLoader; 
	private ImageButton mImageButtonSearch;
	/**
	 * Starts at 0, which matches no animation case, so the first tick sets no frame and moves the
	 * counter to 1.
	 */
	private int mCounter;
    private Handler mWebHandler = new Handler();
    private Handler mAnimateHandler = new Handler();
    /**
     * Starts a fetch only when the busy flag is clear; otherwise it returns without reposting
     * itself, so a skipped run is lost.
     */
    private Runnable mUpdateEventsTask = new Runnable() {
 	   public void run() {
 		   if (!mContinue) {
 			   mContinue = true;
 			   mData.clear();
 		       mImageButtonSearch.setVisibility(View.VISIBLE);
 		       // Removing before posting keeps exactly one animation loop even if a previous one
 		       // is still pending.
 		       mAnimateHandler.removeCallbacks(mUpdateAnimation);
 		       mAnimateHandler.postDelayed(mUpdateAnimation, 100);

               mTask = new GetEventsContentTask();
               mTask.execute("");
 		   }
 	   }
    };
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_events);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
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
 	   	mListEvents = (ListView) findViewById(R.id.listEvents);

 	   	mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 	   	// Remove-then-post leaves a single pending fetch, delayed 500 ms after creation.
 	   	mWebHandler.removeCallbacks(mUpdateEventsTask);
 	   	mWebHandler.postDelayed(mUpdateEventsTask, 500);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A fetch posted but not yet run sees this flag and does nothing.
		mContinue = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A running fetch keeps its busy flag until it ends, and a fetch that the pause held back
		// is posted again.
		if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED)
			mContinue = false;
		// Once any task has been created, resuming never starts another fetch; only the first,
		// never-started fetch is posted again.
		if (mTask == null) {
			mWebHandler.removeCallbacks(mUpdateEventsTask);
			mWebHandler.postDelayed(mUpdateEventsTask, 500);
		}
	}
	
    /**
     * Caches each row's child views, looking each one up with findViewById at most once per row
     * view.
     */
    private class ViewHolder {
        private TextView mTextTitle = null;
        private TextView mTextDesc = null;
        private ImageView mImageViewEvent = null;
        private TextView mTextEventDate = null;
        private View mRow;
	
        private ViewHolder(View row) {
            mRow = row;
        }

        private TextView getTitle() {
        	if (mTextTitle == null) {
        		mTextTitle = (TextView) mRow.findViewById(R.id.textViewTitle);
        	}
        	return mTextTitle;
        }
        
        private TextView getDesc() {
        	if (mTextDesc == null) {
        		mTextDesc = (TextView) mRow.findViewById(R.id.textViewDesc);
        	}
        	return mTextDesc;
        }

        private ImageView getImage() {
        	if (mImageViewEvent == null){
        		mImageViewEvent = (ImageView) mRow.findViewById(R.id.imageViewEvent);
        	}
        	return mImageViewEvent;
        }

        private TextView getEventDate() {
        	if (mTextEventDate == null) {
        		mTextEventDate = (TextView) mRow.findViewById(R.id.textViewDate);
        	}
        	return mTextEventDate;
        }
        
    }

    private class EventItem {

    	private String mID, mTitle, mDesc, mImageLink, mEventDate;
    	
	    /**
	     * Converts the stored date for display, e.g. "2015-03-07 18:30:00" becomes "March 07,
	     * 2015"; an empty date stays empty.
	     */
	    EventItem(String strID, String strTitle, String strDesc, String strURL, String strEventDate) {
	        mID = strID;
	        mTitle = strTitle;
	        mDesc = strDesc;
	        mImageLink = strURL;
	        
	        if (!strEventDate.isEmpty()) {
		        // Locale.US fixes the parse pattern and the English month names regardless of the
		        // device locale.
		        DateFormat fIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);	        
		        try {
			        Date dateTime = fIn.parse(strEventDate);
		            DateFormat fOut = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
		            strEventDate = fOut.format(dateTime);
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
	        }
	        
	        mEventDate = strEventDate;
	    }
    }
	    
    /**
     * getView inflates item_event itself and does not use the resource ids passed to the super
     * constructor.
     */
    private class EventsAdapter extends ArrayAdapter<EventItem> {
    	public EventsAdapter(Context context, int resource, int textViewResourceId, List<EventItem> objects) {
    		super(context, resource, textViewResourceId, objects);
    	}

		@Override
		@NonNull
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
	        ViewHolder holder;
			EventItem rowData = getItem(position);

	        // Only new rows are inflated and tagged with a holder; recycled rows reuse the holder
	        // stored in their tag.
	        if(convertView == null) {
	        	convertView = mInflater.inflate(R.layout.item_event, parent, false);
	            holder = new ViewHolder(convertView);
	            convertView.setTag(holder);
	        }
	        holder = (ViewHolder)convertView.getTag();

	        TextView mTextTitle = holder.getTitle();
	        // A null item leaves a recycled row showing its previous texts.
	        if (rowData != null) {
		        mTextTitle.setText(rowData.mTitle);
		
		        TextView mTextDesc = holder.getDesc();
		        mTextDesc.setText(rowData.mDesc);
	
		        ImageView mImagePhoto = holder.getImage();
		        // With no link the placeholder is shown, so a recycled row drops the previous
		        // row's image.
		        if (rowData.mImageLink != null && !rowData.mImageLink.equals("")) {
		        	mImageLoader.DisplayImage(rowData.mImageLink, EventsActivity.this, mImagePhoto);
		        } else {
		        	mImagePhoto.setImageResource(R.drawable.avatar);
		        }
		        
		        TextView mTextEventDate = holder.getEventDate();
		        mTextEventDate.setText(rowData.mEventDate);
	        }
			return convertView;
    	}
    }

    /**
     * Cycles nine reload frames every 100 ms, wrapping the counter from 9 back to 1; once
     * mContinue is false it hides the button and stops reposting.
     */
    private Runnable mUpdateAnimation = new Runnable() {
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
    		if (mCounter > 9)
    			mCounter = 1;
    	   
    		if (mContinue)
    			mAnimateHandler.postDelayed(mUpdateAnimation, 100);
    		else
    			mImageButtonSearch.setVisibility(View.INVISIBLE);
    	}
    };
	    
	private class GetEventsContentTask extends AsyncTask<String, Integer, Long> {

	    protected void onProgressUpdate(Integer... progress) {
	
	    }
	
	    protected void onPostExecute(Long result) {
	        // With no events no adapter is set, so the list keeps whatever it showed before.
	        if (mData.size() > 0) {
	        	EventsAdapter adapter = new EventsAdapter(EventsActivity.this, R.layout.activity_events, R.layout.item_event, mData);
	        	mListEvents.setAdapter(adapter);
	        }
	        // Clearing the flag lets the next animation tick hide the button and lets a later
	        // posted fetch run.
	        mContinue = false;
	    }
	
		@Override
		protected Long doInBackground(String... params) {
			// A null or empty response adds nothing, so onPostExecute sets no adapter.
			String strData = NetHelper.getInstance(EventsActivity.this).executeHttpGet("http://events.example/comet/ELHandler.ashx");
			if (null != strData && !strData.equals("")) {
		        try {
					JSONArray arrayData = new JSONArray(strData);
					// isNull(0) is true for an empty array and for one whose first element is
					// null, so either case adds nothing.
					if (!arrayData.isNull(0)) {
					    for (int i = 0; i < arrayData.length(); i++) {
						    // getJSONObject throws JSONException for a non-object element, which
						    // ends the loop; events already added stay in mData.
						    JSONObject json = arrayData.getJSONObject(i);
						    
						    String strTitle, strDesc, strEventDate;
						    try {
							    // JSONObject.get throws JSONException for a missing key rather
							    // than returning null, so each key is looked for first, and a
							    // missing one is read as an empty string.
							    if (json.has("title")) {
							    	strTitle = json.get("title").toString();
							    }
							    else {
							    	strTitle = "";
							    }
						    
						    	if (json.has("description")) {
						    		strDesc = json.get("description").toString();
						    	}
						    	else {
						    		strDesc = "";
						    	}

						    	if (json.has("date")) {
						    		strEventDate = json.get("date").toString();	
						    	}
						    	else {
						    		strEventDate = "";
						    	}
						    	
						    	// optString returns an empty string for a missing id or image, and
						    	// an empty image link makes the row show the placeholder.
						    	EventItem eventItem = new EventItem(json.optString("id"), 
						    													strTitle, 
						    													strDesc, 
						    													json.optString("image"),
						    													strEventDate);
						    	mData.add(eventItem);
						    } catch (StringIndexOutOfBoundsException e) {
						    	e.printStackTrace();
						    }
					    }
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The result is not used by onPostExecute.
			return null;
		}
	
	}

}
