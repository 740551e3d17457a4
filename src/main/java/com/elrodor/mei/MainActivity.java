/*
 * Shows the app's home screen as a grid of thirteen titled icons and routes each tap to a screen
 * or action. onCreate binds the parallel titles and imageIds arrays to the grid through
 * ImageAdapter, and the click listener switches on the tapped position. Some entries first need a
 * stored login token from the "Elrodor" preferences, and some need runtime permissions on Android
 * M and later. When a permission is missing, the request code records which screen asked, and
 * onRequestPermissionsResult opens that screen after the user answers. Problems are reported
 * through ShowSnack, which depends on mCoordinatorLayout being set in onCreate.
 */
package com.elrodor.mei;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    GridView mGridView;
    AppBarLayout mAppBarLayout;
    /**
     * Grid labels by position. The switch in onItemClick depends on this order, so reordering
     * entries here means reordering the cases too. It must stay the same length as imageIds,
     * because the adapter sizes the grid from titles and indexes imageIds with the same position.
     */
    String[] titles = {"Login", "My Account", "Attendees", "Information", "Agenda", "Speakers", "Venues", "Map", "Photos", "Foundation", "Food", "Contacts", "Video Chat"};
    int[] imageIds = {R.drawable.register,R.drawable.account,R.drawable.attendees,R.drawable.info,R.drawable.agenda,R.drawable.speakers,R.drawable.venues,R.drawable.maps,R.drawable.photos,R.drawable.foundation,R.drawable.food,R.drawable.addressbook,R.drawable.videochat};

    /**
     * Base request code. Each guarded screen adds its own offset: +1 account, +2 attendees, +3
     * speakers, +4 photos and +5 video chat. A Photos request therefore goes out as 115, and
     * onRequestPermissionsResult maps that code back to PhotosActivity.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_MEMORY = 111;

    /**
     * Anchor for every Snackbar from ShowSnack. It is looked up in onCreate, so ShowSnack cannot
     * run before that.
     */
    private CoordinatorLayout mCoordinatorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        mAppBarLayout=(AppBarLayout)findViewById(R.id.app_bar);

        mGridView=(GridView)findViewById(R.id.gridView);
        // The adapter gets MainActivity.this as the Context used to inflate cells, and it holds
        // the same titles and imageIds arrays as this activity.
        mGridView.setAdapter(new ImageAdapter(MainActivity.this, titles,imageIds));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
                Intent iScreen;
				switch(position)
                {
                    case 0:
                        iScreen = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(iScreen);
                        break;
                    case 1:
                        // A stored token that is empty or absent means the user has not logged in,
                        // so the screen is not opened and a Snackbar explains why.
                        SharedPreferences settings = getSharedPreferences("Elrodor", MODE_PRIVATE);
                        String strToken = settings.getString("token", "");
                        if (strToken.isEmpty())
                            ShowSnack("Please login to open account details");
                        else {
                            //Check for the needed permission
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    // Offset +1 tags this request as coming from My Account. The
                                    // screen is opened later in onRequestPermissionsResult, not
                                    // here.
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,}, PERMISSIONS_REQUEST_ACCESS_MEMORY + 1);
                                } else {
                                    iScreen = new Intent(MainActivity.this, AccountActivity.class);
                                    startActivity(iScreen);
                                }
                            } else {
                                iScreen = new Intent(MainActivity.this, AccountActivity.class);
                                startActivity(iScreen);
                            }
                        }
                        break;
					case 2:
                        // Reuses the settings and strToken variables declared in case 1. All
                        // switch cases share one scope, so these are assigned, not redeclared.
                        settings = getSharedPreferences("Elrodor", MODE_PRIVATE);
                        strToken = settings.getString("token", "");
                        if (strToken.isEmpty())
                            ShowSnack("Please login to see Attendees");
                        else {
                            //Check for the needed permission
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    // Offset +2 ties the permission result to AttendeesActivity.
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,}, PERMISSIONS_REQUEST_ACCESS_MEMORY + 2);
                                } else {
                                    iScreen = new Intent(MainActivity.this, AttendeesActivity.class);
                                    startActivity(iScreen);
                                }
                            } else {
                                iScreen = new Intent(MainActivity.this, AttendeesActivity.class);
                                startActivity(iScreen);
                            }
                        }
						break;
					case 3:
						iScreen = new Intent(MainActivity.this, EventsActivity.class);
						startActivity(iScreen);
						break;
					case 4:
						iScreen = new Intent(MainActivity.this, AgendaActivity.class);
						startActivity(iScreen);
						break;
                    // Speakers needs the storage permission but no login token.
                    case 5:
                        //Check for the needed permission
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                // Offset +3 identifies Speakers in onRequestPermissionsResult.
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,}, PERMISSIONS_REQUEST_ACCESS_MEMORY + 3);
                            } else {
                                iScreen = new Intent(MainActivity.this, SpeakersActivity.class);
                                startActivity(iScreen);
                            }
                        } else {
                            iScreen = new Intent(MainActivity.this, SpeakersActivity.class);
                            startActivity(iScreen);
                        }
                        break;
					case 6:
						iScreen = new Intent(MainActivity.this, VenuesActivity.class);
						startActivity(iScreen);
						break;
                    case 7:
                        // Delegates to startMaps, which also handles the case where no maps app is
                        // installed.
                        startMaps();
                        break;
                    case 8:
                        settings = getSharedPreferences("Elrodor", MODE_PRIVATE);
                        strToken = settings.getString("token", "");
                        if (strToken.isEmpty())
                            ShowSnack("Please login to see Photos");
                        else {
                            //Check for the needed permission
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    // Offset +4 identifies Photos in onRequestPermissionsResult.
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,}, PERMISSIONS_REQUEST_ACCESS_MEMORY + 4);
                                } else {
                                    iScreen = new Intent(MainActivity.this, PhotosActivity.class);
                                    startActivity(iScreen);
                                }
                            } else {
                                iScreen = new Intent(MainActivity.this, PhotosActivity.class);
                                startActivity(iScreen);
                            }
                        }
                        break;
					case 9:
						iScreen = new Intent(MainActivity.this, FoundationActivity.class);
						startActivity(iScreen);
						break;
					case 10:
						iScreen = new Intent(MainActivity.this, FoodActivity.class);
						startActivity(iScreen);
						break;
					case 11:
						iScreen = new Intent(MainActivity.this, ContactsActivity.class);
						startActivity(iScreen);
						break;
					case 12:
                        //Check for the needed permission
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Camera and microphone are both checked. If either is missing, both
                            // are requested together under offset +5.
                            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                                    checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_ACCESS_MEMORY + 5);
                            } else {
                                iScreen = new Intent(MainActivity.this, VideoActivity.class);
                                startActivity(iScreen);
                            }
                        } else {
                            iScreen = new Intent(MainActivity.this, VideoActivity.class);
                            startActivity(iScreen);
                        }
						break;
                 }
			}
        });

        // Only the EXPANDED state is acted on, and only to log its name. Other states are ignored.
        mAppBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                if(state == State.EXPANDED){
                    //expanded
                    Log.d("STATE", state.name());
                }
            }
        });
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Default wait before the screen opens. On denial it rises to 3000 ms so the Snackbar can
        // be read before the next activity covers it.
        int nDelay = 100;
        // An empty grantResults array, which an interrupted request produces, starts fGranted as
        // false. Otherwise every entry must be PERMISSION_GRANTED. For example, a video chat
        // request with the camera granted and the microphone denied ends the loop false.
        boolean fGranted = grantResults.length > 0;
        for (int nResult : grantResults)
            fGranted = fGranted && nResult == PackageManager.PERMISSION_GRANTED;
        // After a denial, the storage-guarded screens still open after the longer delay. Only the
        // video chat request stops here.
        if (!fGranted) {
            ShowSnack("Until you grant the permission, application can't display images and avatars");
            nDelay = 3000;
            // The video chat can't run without both the camera and the microphone.
            if (requestCode == (PERMISSIONS_REQUEST_ACCESS_MEMORY + 5))
                return;
        }

        // The Handler is created on the main thread, so the Runnable and its startActivity calls
        // run there too.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent iScreen;
                // Maps the request code back to the screen that asked: with base 111, code 114
                // opens SpeakersActivity. Codes outside 112 to 116 open nothing.
                if (requestCode == (PERMISSIONS_REQUEST_ACCESS_MEMORY + 1)) {
                    iScreen = new Intent(MainActivity.this, AccountActivity.class);
                    startActivity(iScreen);
                } else if (requestCode == (PERMISSIONS_REQUEST_ACCESS_MEMORY + 2)) {
                    iScreen = new Intent(MainActivity.this, AttendeesActivity.class);
                    startActivity(iScreen);
                } else if (requestCode == (PERMISSIONS_REQUEST_ACCESS_MEMORY + 3)) {
                    iScreen = new Intent(MainActivity.this, SpeakersActivity.class);
                    startActivity(iScreen);
                } else if (requestCode == (PERMISSIONS_REQUEST_ACCESS_MEMORY + 4)) {
                    iScreen = new Intent(MainActivity.this, PhotosActivity.class);
                    startActivity(iScreen);
                } else if (requestCode == (PERMISSIONS_REQUEST_ACCESS_MEMORY + 5)) {
                    iScreen = new Intent(MainActivity.this, VideoActivity.class);
                    startActivity(iScreen);
                }
            }
        }, nDelay);

    }

	private void startMaps()
	{
		// This geo URI is used unchanged for both the first attempt and the fallback intent.
		String strUri = "geo:36.9491249,-122.067008";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
		// Restricting the intent to the Google Maps package makes startActivity throw
		// ActivityNotFoundException when that app is missing, which triggers the fallback below.
		intent.setPackage("com.google.android.apps.maps");		
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			try 
		   	{
		   		// Without setPackage, any app that handles the geo scheme can take the intent. The
		   		// Snackbar appears only if no such app exists.
		   		Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
		   		startActivity(unrestrictedIntent);
		   	} catch (ActivityNotFoundException innerEx) {     
				ShowSnack("Please install a maps application");
			}
		}
	}

	/**
	 * Opens strUrl in an app that handles the view intent. If neither startActivity call finds a
	 * handler, a Snackbar asks the user to install a browser.
	 */
	private void startUrl(String strUrl)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));		
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			try 
		   	{
		   		Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
		   		startActivity(unrestrictedIntent);
		   	} catch (ActivityNotFoundException innerEx) {     
				ShowSnack("Please install a web browser application");
			}
		}
	}

    /**
     * Custom adapter.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context mContext;
        private final int[] imageIds;
        private final String[] titles;

        /**
         * Keeps references to the passed context and arrays, so later changes to the arrays appear
         * in the grid on its next redraw.
         */
        private ImageAdapter(Context c, String[] titles, int[] imageIds) {
            // Get a Context.
            mContext = c;
            this.imageIds = imageIds;
            this.titles=titles;
        }

        @Override
        public int getCount() {return titles.length;}

        @Override
        public Object getItem(int position) {return null;}

        @Override
        public long getItemId(int position) {return 0;}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View grid;
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // convertView is a cell the GridView recycled while scrolling. Reusing it avoids
            // inflating grid_item again.
            if(convertView==null)
            {
                grid = inflater.inflate(R.layout.grid_item, null);
            }
            else
            {
                grid = convertView;
            }
            // Text and image are set on every call because a recycled cell still shows the content
            // of its previous position.
            TextView textView = (TextView) grid.findViewById(R.id.grid_text);
            ImageView imageView = (ImageView)grid.findViewById(R.id.grid_image);
            textView.setText(titles[position]);
            imageView.setImageResource(imageIds[position]);
            return grid;
        }
    }

    /**
     * Function displays the Snackbar notification.
     * @param strMessage, the message to display
     */
    public void ShowSnack(String strMessage)
    {
        //Create the Snackbar
        Snackbar snackbar = Snackbar.make(mCoordinatorLayout, strMessage, Snackbar.LENGTH_LONG);
        // Looks up the Snackbar's own text view by the design library's snackbar_text id, then
        // puts the warning icon to its left.
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);
        // Gap between the icon and the text, in pixels.
        textView.setCompoundDrawablePadding(40);
        //Show the Snackbar.
        snackbar.show();
    }

}
