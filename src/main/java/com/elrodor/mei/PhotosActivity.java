/*
 * Shows a list of photos fetched as a JSON array from a web handler, with an animated reload icon
 * while it loads and a delete action on rows the stored user owns. Loading is driven by the
 * mUpdatePhotosTask runnable posted on mWebHandler. It sets the busy flag mContinue, starts the
 * frame animation on mAnimateHandler and runs GetPhotosContentTask. That task's background step
 * fills a fresh mData vector, and its post step binds the vector to the list through PhotosAdapter
 * and clears the flag. The animation runnable reposts itself while mContinue is true and hides the
 * icon once it is false. Creation, a return from the upload screen and a delete with a non-empty
 * reply each repost the load runnable.
 */
package com.elrodor.mei;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotosActivity extends AppCompatActivity
{
    /**
     * Rows from the latest load; the load runnable replaces it with a new Vector, and the finished
     * task hands that same object to the adapter.
     */
    private Vector<PhotoItem> mData;
    private ListView mListPhotos;
    /**
     * Most recent list-loading task; it stays null until a load runnable actually starts one,
     * which onResume uses to decide whether to post a load.
     */
    private GetPhotosContentTask mTask;
    private LayoutInflater mInflater;
    /**
     * Compared with each row's owner id to decide whether the delete icon shows; it is an empty
     * string when the preference is absent.
     */
    private String mUserID;
    /**
     * Sent with each delete request; read once from preferences at creation.
     */
    private String mToken;
    /**
     * Separate queues on the UI thread: this one holds the load runnable, the next one holds the
     * animation frames.
     */
    private Handler mWebHandler = new Handler();
    private Handler mAnimateHandler = new Handler();
    private ImageButton mImageButtonSearch;
    /**
     * Current animation frame, 1 to 9; it starts at 0, so the first tick draws nothing and then
     * moves to 1.
     */
    private int mCounter;
    /**
     * Busy flag: true while a load runs or the activity is paused. It blocks new loads and keeps
     * the animation looping.
     */
    private boolean mContinue;
    /**
     * Created when a delete is tapped and dismissed at the end of deletePhoto.
     */
    private ProgressDialog mProgressDialog;
    public ImageLoader mImageLoader;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photos);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        mImageButtonSearch = (ImageButton) findViewById(R.id.imageButtonSearch);
        mImageButtonSearch.setAdjustViewBounds(true);
        // Kept hidden until a load starts; the animation hides it again when the flag clears.
        mImageButtonSearch.setVisibility(View.INVISIBLE);

        mImageLoader = new ImageLoader(getApplicationContext());

        // Starts false so the first posted load is allowed to run.
        mContinue = false;

        mData = new Vector<PhotoItem>();

        mListPhotos = (ListView) findViewById(R.id.listPhotos);

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        SharedPreferences settings = getSharedPreferences("Elrodor", MODE_PRIVATE);
        mToken = settings.getString("token", "");
        mUserID = settings.getString("userid", "");

        // The first load fires 500 ms after creation; removing a pending copy first keeps only one
        // queued.
        mWebHandler.removeCallbacks(mUpdatePhotosTask);
        mWebHandler.postDelayed(mUpdatePhotosTask, 500);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Marking busy while paused makes any load runnable that fires in the meantime do nothing.
        mContinue = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A running fetch keeps its busy flag until it ends, and a fetch that the pause held back
        // is posted again.
        if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED)
            mContinue = false;
        // mTask is still null when the load posted by onCreate has not fired yet, so it is posted
        // again and replaces the pending copy.
        if (mTask == null) {
            mWebHandler.removeCallbacks(mUpdatePhotosTask);
            mWebHandler.postDelayed(mUpdatePhotosTask, 500);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret;

        if (item.getItemId() == R.id.actionUpload)
        {
            Intent iUpload = new Intent(PhotosActivity.this, UploadActivity.class);
            // Request code 777 is the one onActivityResult matches to trigger a reload.
            startActivityForResult(iUpload, 777);
            ret = true;
        }
        else
            ret = super.onOptionsItemSelected(item);

        return ret;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads one second after the upload screen returns, whatever its result code.
        if (requestCode == 777)
        {
            mWebHandler.removeCallbacks(mUpdatePhotosTask);
            mWebHandler.postDelayed(mUpdatePhotosTask, 1000);
        }
    }

    /**
     * Runs on the worker thread started by a row's delete icon. It posts the token and photo id,
     * schedules a reload in one second only when the reply is non-empty, and dismisses the
     * progress dialog in every case.
     */
    private void deletePhoto(String strID)
    {
        NetHelper netHelper = NetHelper.getInstance(PhotosActivity.this);
        String strData = netHelper.executeHttpPost("http://api.example/comet/DPHandler.ashx", "token=" + mToken + "&id=" + strID);
        if (strData != null && !strData.equals(""))
        {
            mWebHandler.removeCallbacks(mUpdatePhotosTask);
            mWebHandler.postDelayed(mUpdatePhotosTask, 1000);
        }
        mProgressDialog.dismiss();
    }

    /**
     * Stored as the row's tag; each getter looks up its child view on first use and caches it, so
     * recycled rows skip the lookups.
     */
    private class ViewHolder
    {
        private View mRow;
        private TextView mTextTitle = null;
        private TextView mTextDesc = null;
        private ImageView mImageViewPhoto = null;
        private ImageView mImageViewDelete = null;
        private TextView mTextUserName = null;

        private ViewHolder(View row)
        {
            mRow = row;
        }

        private TextView getTitle()
        {
            if (mTextTitle == null)
            {
                mTextTitle = (TextView) mRow.findViewById(R.id.textViewTitle);
            }
            return mTextTitle;
        }

        private TextView getDesc()
        {
            if (mTextDesc == null)
            {
                mTextDesc = (TextView) mRow.findViewById(R.id.textViewDesc);
            }
            return mTextDesc;
        }

        private ImageView getPhoto()
        {
            if (mImageViewPhoto == null)
            {
                mImageViewPhoto = (ImageView) mRow.findViewById(R.id.imageViewPhoto);
            }
            return mImageViewPhoto;
        }

        private ImageView getDelete()
        {
            if (mImageViewDelete == null)
            {
                mImageViewDelete = (ImageView) mRow.findViewById(R.id.imageViewDelete);
            }
            return mImageViewDelete;
        }

        private TextView getUserName()
        {
            if (mTextUserName == null)
            {
                mTextUserName = (TextView) mRow.findViewById(R.id.textViewUser);
            }
            return mTextUserName;
        }
    }

    /**
     * Binds PhotoItem rows to the item_photo layout, reusing recycled row views together with
     * their holders.
     */
    private class PhotosAdapter extends ArrayAdapter<PhotoItem>
    {
        public PhotosAdapter(Context context, int resource, int textViewResourceId, List<PhotoItem> objects)
        {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent)
        {
            final PhotoItem rowData = getItem(position);

            // A row is inflated only when no view is offered for recycling; attaching the holder
            // here guarantees the tag cast below finds one.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.item_photo, parent, false);
                ViewHolder holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            TextView mTextTitle = holder.getTitle();

            // For a null item the recycled row keeps whatever it showed before.
            if (rowData != null)
            {
                mTextTitle.setText(rowData.mTitle);

                TextView mTextDesc = holder.getDesc();
                mTextDesc.setText(rowData.mDesc);

                ImageView mImagePhoto = holder.getPhoto();

                // A null or empty link shows the avatar drawable; any other link is handed to
                // ImageLoader to fill the view.
                if (rowData.mImageLink != null && !rowData.mImageLink.equals(""))
                {
                    mImageLoader.DisplayImage(rowData.mImageLink, PhotosActivity.this, mImagePhoto);
                }
                else
                {
                    mImagePhoto.setImageResource(R.drawable.avatar);
                }

                // show delete button for photo owner
                ImageView mImageDelete = holder.getDelete();

                // The non-empty test matters because mUserID defaults to "": without it, a row
                // lacking user_id would match an empty stored id and show delete.
                if (!rowData.mUserID.isEmpty() && rowData.mUserID.equals(mUserID))
                {
                    mImageDelete.setVisibility(View.VISIBLE);
                    mImageDelete.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The id is captured in a final local so the worker thread can use it.
                            final String strImageID = rowData.mID;

                            // The indeterminate dialog is shown on the UI thread before the
                            // network call starts on its own thread.
                            mProgressDialog = ProgressDialog.show(PhotosActivity.this, "", "Deleting photo...", true);
                            new Thread(new Runnable()
                            {
                                public void run()
                                {
                                    deletePhoto(strImageID);
                                }
                            }).start();
                        }
                    });
                }
                else
                {
                    // Must be set explicitly because a recycled row may still carry VISIBLE from
                    // an owned photo.
                    mImageDelete.setVisibility(View.GONE);
                }

                TextView mTextUserName = holder.getUserName();
                mTextUserName.setText("by " + rowData.mUserName);
            }

            return convertView;
        }
    }

    /**
     * Starts one load unless one is already running or the activity is paused; the flag is set
     * first so overlapping posts do nothing.
     */
    private Runnable mUpdatePhotosTask = new Runnable()
    {
        public void run()
        {
            if (!mContinue)
            {
                mContinue = true;
                // A new Vector for each load: the shown list keeps its own until the load ends
                mData = new Vector<PhotoItem>();
                // The icon appears now and the first animation frame follows 100 ms later.
                mImageButtonSearch.setVisibility(View.VISIBLE);

                mAnimateHandler.removeCallbacks(mUpdateAnimation);
                mAnimateHandler.postDelayed(mUpdateAnimation, 100);

                mTask = new GetPhotosContentTask();
                mTask.execute("");
            }
        }
    };

    /**
     * Cycles reload1 to reload9 every 100 ms; after frame 9 the counter becomes 10 and wraps to 1.
     */
    private Runnable mUpdateAnimation = new Runnable()
    {
        public void run()
        {
            switch (mCounter)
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

            mCounter++;
            if (mCounter > 9)
                mCounter = 1;

            // Once the flag clears, the next tick stops reposting and hides the icon.
            if (mContinue)
                mAnimateHandler.postDelayed(mUpdateAnimation, 100);
            else
            {
                mImageButtonSearch.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * One list row, with every field held as the string form of its JSON value.
     */
    private class PhotoItem
    {
        private String mID;
        private String mTitle;
        private String mDesc;
        private String mImageLink;
        private String mUserID;
        private String mUserName;

        PhotoItem(String strID, String strTitle, String strDesc, String strURL, String strUserID, String strUserName)
        {
            mID = strID;
            mTitle = strTitle;
            mDesc = strDesc;
            mImageLink = strURL;
            mUserID = strUserID;
            mUserName = strUserName;
        }
    }

    // Async task to load the photo list
    private class GetPhotosContentTask extends AsyncTask<String, Integer, Long>
    {
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
        }

        @Override
        protected void onPostExecute(Long result)
        {
            //Set array list to list view; an empty one replaces a shown list too
            if (mData.size() > 0 || mListPhotos.getAdapter() != null)
            {
                PhotosAdapter adapter = new PhotosAdapter(PhotosActivity.this, R.layout.activity_photos, R.layout.item_photo, mData);
                mListPhotos.setAdapter(adapter);
            }

            // Clearing the flag allows the next load and makes the animation hide the icon on its
            // next tick.
            mContinue = false;
        }

        /**
         * Sends a GET and parses the reply as a JSON array. title, description and user_id default
         * to "" when absent, but id, link and user_name are read with get, which throws
         * JSONException when a key is missing. That exception lands in the outer catch and ends
         * the loop, so items added before it stay. For example, if the third object lacks "link",
         * only the first two rows are kept.
         */
        @Override
        protected Long doInBackground(String... params)
        {
            NetHelper netHelper = NetHelper.getInstance(PhotosActivity.this);
            String strData = netHelper.executeHttpGet("http://api.example/comet/PLHandler.ashx");
            if (strData != null && !strData.equals(""))
            {
                try
                {
                    final JSONArray arrayData = new JSONArray(strData);
                    // isNull is true for an empty array and for a JSON null first element; in both
                    // cases no rows are added.
                    if (!arrayData.isNull(0))
                    {
                        for (int i = 0; i < arrayData.length(); i++)
                        {
                            JSONObject json = arrayData.getJSONObject(i);

                            try
                            {
                                String strTitle = "";
                                if (json.has("title"))
                                    strTitle = json.get("title").toString();

                                String strDesc = "";
                                if (json.has("description"))
                                    strDesc = json.get("description").toString();

                                String strUserID = "";
                                if (json.has("user_id"))
                                    strUserID = json.get("user_id").toString();

                                PhotoItem photoItem = new PhotoItem(json.get("id").toString(), strTitle, strDesc, json.get("link").toString(), strUserID, json.get("user_name").toString());

                                // Appends to the Vector the load runnable created for this load.
                                mData.add(photoItem);
                            }
                            catch (StringIndexOutOfBoundsException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // The return value is unused; onPostExecute reads mData instead.
            return null;
        }
    }
}
