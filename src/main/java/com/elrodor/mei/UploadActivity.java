/*
 * Lets the user pick an image, enter a title and a description, and upload them to the server.
 * Picking reads the whole image into mImage and previews it. The Upload button checks login, photo
 * and title; after half a second, mPostDataTask sets mContinue, starts the rotator animation and
 * runs UploadTask, which posts the form off the main thread. On a "true" result the activity
 * finishes with RESULT_OK; otherwise it shows the server's error and clears mContinue, which stops
 * the animation on its next frame.
 */
package com.elrodor.mei;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a photo that the user picks, with its title and description, for the Photos list.
 */
public class UploadActivity extends AppCompatActivity {

	/**
	 * The request code that ties onActivityResult to the picker started by a tap on the photo.
	 */
	private static final int PICK_IMAGE_RESULT = 778;

	private ImageView		mImageViewPhoto;
	private EditText		mEditTextTitle;
	private EditText		mEditTextDesc;
	private ImageView		mImageViewRotator;
	private String			mToken;
	/**
	 * The picked file's raw bytes; null until a pick succeeds, which the Upload button checks.
	 */
	private byte[]			mImage;
	private String			mTitle;
	private String			mDesc;
	/**
	 * Starts empty in onCreate; PostData overwrites it only with a non-empty reply.
	 */
	private String			mJsonData;

	private CoordinatorLayout	mCoordinatorLayout;
	/**
	 * True while an upload runs: it blocks further uploads and keeps the rotator animation going.
	 */
	private boolean			mContinue;
	/**
	 * The rotator's frame number, 1 to 4; it is 0 on the first frame, which sets no image.
	 */
	private int				mCounter;
	private Handler			mAnimateHandler = new Handler();
	private Handler			mWebHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload);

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

		mImageViewPhoto = (ImageView)findViewById(R.id.imageViewPhoto);
		mEditTextTitle = (EditText)findViewById(R.id.editTextTitle);
		mEditTextDesc = (EditText)findViewById(R.id.editTextDesc);
		Button buttonUpload = (Button)findViewById(R.id.buttonUpload);
		mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

		mToken = getSharedPreferences("Elrodor", MODE_PRIVATE).getString("token", "");

		mImageViewPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent iPick = new Intent(Intent.ACTION_GET_CONTENT);
				iPick.setType("image/*");
				startActivityForResult(iPick, PICK_IMAGE_RESULT);
			}
		});

		buttonUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps while an upload is running are ignored.
				if(!mContinue) {
					mTitle = mEditTextTitle.getText().toString();
					mDesc = mEditTextDesc.getText().toString();
					// The checks run in this order, so only the first missing item is reported;
					// the description may be empty.
					if(mToken.isEmpty()) {
						ShowSnack("Please login to upload photos");
					} else if(mImage == null) {
						ShowSnack("Please pick a photo");
					} else if(mTitle.isEmpty()) {
						ShowSnack("Please enter the title");
						mEditTextTitle.requestFocus();
					} else {
						// Clearing first means repeated taps within half a second schedule a
						// single upload.
						mWebHandler.removeCallbacks(mPostDataTask);
						mWebHandler.postDelayed(mPostDataTask, 500);
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == PICK_IMAGE_RESULT && resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				// Reads the whole picked file into memory; the same bytes are previewed here and
				// Base64-encoded later for upload.
				InputStream in = getContentResolver().openInputStream(data.getData());
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int nRead;
				while((nRead = in.read(buffer)) != -1)
					bytes.write(buffer, 0, nRead);
				in.close();
				mImage = bytes.toByteArray();
				// BitmapFactory returns null for data it can't decode; mImage still holds the
				// bytes in that case.
				mImageViewPhoto.setImageBitmap(BitmapFactory.decodeByteArray(mImage, 0, mImage.length));
			} catch (IOException e) {
				ShowSnack("Can't read the photo");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Function to show a Snackbar message on the screen
	 * @param strMessage, message string to display
	 */
	public void ShowSnack(String strMessage)
	{
		Snackbar snackbar = Snackbar.make(mCoordinatorLayout, strMessage, Snackbar.LENGTH_LONG);
		TextView textView = (TextView)snackbar.getView().findViewById(R.id.snackbar_text);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);
		textView.setCompoundDrawablePadding(40);
		snackbar.show();
	}

	/**
	 * Function that posts the photo
	 */
	public String PostData()
	{
		String strPost = "";
		try {
			// Each value is URL-encoded, so that Base64's '+', '/' and '=' survive the form; for
			// example "a+b=" becomes "a%2Bb%3D".
			strPost = "token=" + URLEncoder.encode(mToken, "UTF-8")
					+ "&title=" + URLEncoder.encode(mTitle, "UTF-8")
					+ "&description=" + URLEncoder.encode(mDesc, "UTF-8")
					+ "&image=" + URLEncoder.encode(Base64.encodeToString(mImage, Base64.NO_WRAP), "UTF-8");
		} catch (UnsupportedEncodingException e) {e.printStackTrace();}
		// Runs on UploadTask's background thread; NetHelper returns null for a failed request or a
		// status other than 200.
		String strData = NetHelper.getInstance(this).executeHttpPost("http://api.example/comet/UPHandler.ashx", strPost);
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
			// Prevents a second UploadTask from starting while one is running.
			if(!mContinue) {
				mContinue = true;
				mImageViewRotator.setVisibility(View.VISIBLE);
				mAnimateHandler.removeCallbacks(mUpdateAnimation);
				// The first frame comes 100 ms later, and further frames come every 200 ms while
				// mContinue holds.
				mAnimateHandler.postDelayed(mUpdateAnimation, 100);
				new UploadTask().execute("");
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
			// mCounter 0 matches no case, so the first frame keeps the current image; after that
			// the counter cycles 1, 2, 3, 4, 1.
			switch(mCounter) {
				case 1: mImageViewRotator.setImageResource(R.drawable.rotator1); break;
				case 2: mImageViewRotator.setImageResource(R.drawable.rotator2); break;
				case 3: mImageViewRotator.setImageResource(R.drawable.rotator3); break;
				case 4: mImageViewRotator.setImageResource(R.drawable.rotator4); break;
			}
			mCounter++;
			if(mCounter > 4) mCounter = 1;
			// Once mContinue is false the chain of frames ends and the rotator is hidden.
			if(mContinue) mAnimateHandler.postDelayed(mUpdateAnimation, 200);
			else mImageViewRotator.setVisibility(View.GONE);
		}
	};

	/**
	 * Async task that posts the photo
	 */
	private class UploadTask extends AsyncTask<String, Integer, Long> {

		@Override
		protected Long doInBackground(String... params)
		{
			// PostData has already written mJsonData, so this assigns the same value.
			mJsonData = PostData();
			return null;
		}

		@Override
		protected void onPostExecute(Long result)
		{
			if(mJsonData != null && !mJsonData.equals("")) {
				try {
					JSONObject json = new JSONObject(mJsonData);
					if(json.optString("result").equals("true")) {
						// Hands RESULT_OK to the screen that started this one before closing.
						setResult(RESULT_OK);
						finish();
					} else
						ShowSnack(json.optString("error"));
				} catch (JSONException e) {
					ShowSnack(e.getMessage());
				}
			} else
				ShowSnack("Can't post data to the server");
			// Cleared after every outcome, so the button works again and the animation stops.
			mContinue = false;
		}
	}
}
