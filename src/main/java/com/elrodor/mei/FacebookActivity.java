/*
 * Signs the user in through the Facebook object fb and returns the profile id, name and email to
 * the calling activity. Half a second after creation, mFacebookAuth starts authorization with
 * FacebookLoginListener as callback. On completion the listener requests the "me" profile
 * synchronously, fills the user fields, starts an avatar download and relabels the button "DONE".
 * A button click then returns the fields with RESULT_OK and finishes; while mUserID is still
 * empty, the click retries authorization instead.
 */
package com.elrodor.mei;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookActivity extends AppCompatActivity {

	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Keys under which the result intent carries the profile values.
	 */
	public static final String FACEBOOK_ID = "UserID";
	public static final String FACEBOOK_EMAIL = "UserEmail";
	public static final String FACEBOOK_NAME = "UserName";
	private static final String[] PERMISSIONS = new String[] {"public_profile", "email"};
	
	private ImageView mImageViewAvatar, mImageViewRotator;
	private Button mButtonLogin;
	/**
	 * An empty mUserID means no one is signed in yet; the button handler tests exactly this.
	 */
	private String mUserID = "", mUserEmail = "", mUserName = ""; 
	private LayoutInflater mInflater;
	private boolean mContinue;
	private int mCounter;
	
    private Handler mWebHandler = new Handler();
    private Handler mAnimateHandler = new Handler();
	
	Facebook fb = new Facebook(APP_ID);

    private Runnable mFacebookAuth = new Runnable() {
        public void run() {
			
			try {
				fb.authorize(FacebookActivity.this, PERMISSIONS, -1, new FacebookLoginListener());
			} catch (FacebookError e) {
				e.printStackTrace();
			}
        }
     };

    // Cycles the progress rotator frames while mContinue is set
    private Runnable mUpdateAnimation = new Runnable() {
    	// The counter starts at 0, which matches no case, so the first tick sets no frame.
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
    		mCounter++;
    		// Wraps after four frames, and once mContinue is false the rotator is removed from
    		// layout with GONE.
    		if (mCounter > 4)
    			mCounter = 1;
    	   
    		if (mContinue)
    			mAnimateHandler.postDelayed(mUpdateAnimation, 200);
    		else
    			mImageViewRotator.setVisibility(View.GONE);
    	}
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook);

		// Graph requests are made on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		mCounter = 0;
		mContinue = false;
		mImageViewAvatar = (ImageView) findViewById(R.id.imageViewAvatar);
		mImageViewAvatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageViewRotator = (ImageView) findViewById(R.id.imageViewProgress);
		mImageViewRotator.setVisibility(View.INVISIBLE);

		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mButtonLogin = (Button) findViewById(R.id.buttonConnect);
		mButtonLogin.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				// With an id the profile is returned and the activity closes; without one,
				// authorization is posted again after one second, and the removal first keeps it
				// from being queued twice.
				if (!mUserID.equals("")) {
					Intent intent = new Intent();
					intent.putExtra(FACEBOOK_ID, mUserID);
					intent.putExtra(FACEBOOK_NAME, mUserName);
					intent.putExtra(FACEBOOK_EMAIL, mUserEmail);
					setResult(RESULT_OK, intent);
					finish();
				}
				else {
					mWebHandler.removeCallbacks(mFacebookAuth);
					mWebHandler.postDelayed(mFacebookAuth, 1000);
				}
			}
		});
		mWebHandler.removeCallbacks(mFacebookAuth);
		mWebHandler.postDelayed(mFacebookAuth, 500);
	}
	
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage = null;
        
        private DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Any failure is logged and yields a null bitmap, which onPostExecute still passes to the
         * view.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap icon = null;
			try {
	            InputStream in = new URL(urldisplay).openStream();
	            icon = BitmapFactory.decodeStream(in);
	            in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
            return icon;
        }

        protected void onPostExecute(Bitmap result) {        	
            bmImage.setImageBitmap(result);
            // The minimum size and visibility are applied to mImageViewAvatar, not to the bmImage
            // the task was given.
            mImageViewAvatar.setMinimumWidth(300);
            mImageViewAvatar.setMinimumHeight(300);
            mImageViewAvatar.setVisibility(View.VISIBLE);
        }
    }	
	
	/**
	 * Shows a vertically centred toast built from the custom toast layout holding the given text.
	 */
	public void ShowToast(String strText)
	{
		View viewLayout = mInflater.inflate(R.layout.toast, (ViewGroup) findViewById(R.id.toast_layout_root));

		TextView textViewToast = (TextView) viewLayout.findViewById(R.id.textViewToast);
		textViewToast.setText(strText);
		
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setView(viewLayout);
		toast.show();
	}
	
	private class FacebookLoginListener implements Facebook.DialogListener {

		public void onComplete(Bundle values) {
			// The button becomes visible even when the session is invalid; in that case nothing
			// else happens.
			mButtonLogin.setVisibility(View.VISIBLE);
			if (fb.isSessionValid()) {
				String response = "";
				try {
					// This runs on the main thread; on IOException the empty response is still
					// passed to the parser.
					response = fb.request("me");
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					JSONObject json = Util.parseJson(response);
					// getString throws JSONException when "name" is missing, so mUserID is then
					// never set and the button keeps retrying authorization.
					String strName = json.getString("name");
					
					mUserID = json.getString("id");
					
					TextView textHello = (TextView) findViewById(R.id.textViewHello);
					textHello.setText("Signed in as: "+ strName);

					new DownloadImageTask(mImageViewAvatar).execute("https://graph.facebook.com/"+ 
				    	mUserID +"/picture");

					if (null != strName && !strName.isEmpty())
						mUserName = strName;
					
					// Email is optional; without it mUserEmail stays empty.
					if (json.has("email"))
						mUserEmail = json.getString("email");
					
					// The relabelled button now returns the result on the next click.
					mButtonLogin.setText("DONE");
				} catch (FacebookError e) {
					// Errors are shown to the user in textViewError and leave the fields as they
					// were.
					TextView textError = (TextView) findViewById(R.id.textViewError);
					textError.setText(e.getMessage());					
					e.printStackTrace();
				} catch (JSONException e) {
					TextView textError = (TextView) findViewById(R.id.textViewError);
					textError.setText(e.getMessage());					
					e.printStackTrace();
				}
				
			}
		}

		public void onCancel() {
		}

		public void onError(DialogError e) {
			e.printStackTrace();
		}

		public void onFacebookError(FacebookError e) {
			e.printStackTrace();
		}
	}
}
