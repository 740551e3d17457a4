/*
 * Lists the device's contacts that have a phone number or an e-mail address, each with buttons to
 * send an invitation by e-mail or SMS. On Android 6 and later, when READ_CONTACTS is not yet
 * granted, onCreate requests it and the scan is posted only once the permission arrives, either
 * from onRequestPermissionsResult or from a later onResume; a denial shows a snackbar. The scan
 * runnable sets the shared busy flag mContinue, starts a nine-frame reload animation and launches
 * a background task. The task queries the contacts provider, appends one ContactItem per phone
 * number, or one e-mail-only item, to mData, then binds the list and clears the flag. The adapter
 * shows the contact's photo or a placeholder and shows each invite button only when that item has
 * a value for it.
 */
package com.elrodor.mei;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

public class ContactsActivity extends AppCompatActivity {

    /**
     * Button used only as a busy indicator, visible while a scan runs and animated by
     * mUpdateAnimation.
     */
    private ImageButton mImageButtonSearch;
    private LayoutInflater mInflater;
    /**
     * Appended to by doInBackground off the UI thread and read on the UI thread in onPostExecute,
     * where it becomes the adapter's backing list.
     */
    private Vector<ContactItem> mData;
    private ListView mListContacts;

    /**
     * Animation frame, 1 to 9. It starts at 0, so the first tick draws nothing and moves to 1.
     */
    private int mCounter;
    /**
     * Busy flag shared by the scan runnable, the task, the animation loop and the lifecycle
     * methods. It is true while a scan runs or while the activity is paused.
     */
    private boolean mContinue;

    /**
     * The last task started. It stays null until the first scan, and onResume relies on that to
     * repost a scan that was held back.
     */
    private GetContactsContentTask mTask;
    private Handler mWebHandler = new Handler();
    private Handler mAnimateHandler = new Handler();
    /**
     * Starts a scan only when the busy flag is clear: it sets the flag, shows the spinner, starts
     * the animation and runs a new task, because an AsyncTask instance can run only once.
     */
    private Runnable mUpdateContactsTask = new Runnable() {
        @Override
        public void run() {
            if(!mContinue)
            {
                mContinue = true;

                mImageButtonSearch.setVisibility(View.VISIBLE);
                // Removing before posting keeps a single animation loop alive.
                mAnimateHandler.removeCallbacks(mUpdateAnimation);
                mAnimateHandler.postDelayed(mUpdateAnimation, 100);

                mTask = new GetContactsContentTask();
                mTask.execute("");
            }
        }
    };

    /**
     * Every 100 ms it shows the next reload frame while the flag holds. After the flag clears, the
     * next tick hides the button and does not reschedule.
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

            // Example: from 9 the counter becomes 10 and resets to 1, so the frames cycle reload1
            // to reload9.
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
        setContentView(R.layout.activity_contacts);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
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

        // Anchor view for the snackbars shown by ShowSnack.
        mCoordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinatorLayout);

        mImageButtonSearch = (ImageButton)findViewById(R.id.imageButtonSearch);
        mImageButtonSearch.setAdjustViewBounds(true);
        mImageButtonSearch.setVisibility(View.INVISIBLE);

        mContinue = false;

        mData = new Vector<ContactItem>();
        mListContacts = (ListView)findViewById(R.id.listContacts);

        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Below Android 6, or with the permission already held, the scan is posted after 500 ms.
        // Otherwise the system dialog is shown and the scan waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.READ_CONTACTS },
                    PERMISSIONS_REQUEST_READ_CONTACTS);
        }
        else
        {
            mWebHandler.removeCallbacks(mUpdateContactsTask);
            mWebHandler.postDelayed(mUpdateContactsTask, 500);
        }
    }

    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult.
     */
    private final static int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Results for any other request code are ignored.
        if(requestCode == PERMISSIONS_REQUEST_READ_CONTACTS)
        {
            // Only one permission is requested, so only the first result is checked. An empty
            // result array, from an interrupted request, counts as a denial and shows the
            // snackbar.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                mWebHandler.removeCallbacks(mUpdateContactsTask);
                mWebHandler.postDelayed(mUpdateContactsTask, 500);
            }
            else
                ShowSnack("Until you grant the permission, application can't display the contacts");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Blocks a pending scan from starting while paused. onResume clears the flag unless a scan
        // is running, and posts a scan that the pause held back.
        mContinue = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A running fetch keeps its busy flag until it ends, and a fetch that the pause held back
        // is posted again.
        if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED)
            mContinue = false;
        // The permission check lets a permission granted while the activity was away start the
        // first scan. After onCreate's own post, removeCallbacks replaces that pending scan rather
        // than queueing a second.
        if (mTask == null && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            mWebHandler.removeCallbacks(mUpdateContactsTask);
            mWebHandler.postDelayed(mUpdateContactsTask, 500);
        }
    }

    /**
     * Reads the device contacts off the UI thread. It appends one ContactItem per phone number, or
     * one without a number for a contact that has only an e-mail, then binds the list on the UI
     * thread.
     */
    private class GetContactsContentTask extends AsyncTask<String, Integer, Long> {

        // This is called each time you call publishProgress()
        protected void onProgressUpdate(Integer... progress) {
        }

        // This is called when doInBackground() is finished
        protected void onPostExecute(Long result) {
            // With no matching contacts the list is left unbound, but the flag is still cleared so
            // the spinner stops.
            if (mData.size() > 0) {
                // The item layout goes in as the text-view id, but getView inflates item_contact
                // itself, so ArrayAdapter never builds rows from these ids.
                ContactsAdapter adapter = new ContactsAdapter(ContactsActivity.this, R.layout.activity_contacts, R.layout.item_contact, mData);
                mListContacts.setAdapter(adapter);
            }

            mContinue = false;
        }

        // This is the code that does the 'long-running work'
        @Override
        protected Long doInBackground(String... strURL) {

            ContentResolver cr = getContentResolver();
            // A null projection returns all columns of every contact.
            Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            // A null or empty cursor is skipped. Any cursor that is not null is closed after it.
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String strID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String strName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // The thumbnail URI is null when the contact has no photo. The adapter only
                    // uses it to decide between the photo and the placeholder.
                    String strAvatar = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

                    int nHasPhone = cursor.getInt(
                            cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                    String strEmail = null;
                    // A separate query runs for each contact's e-mail rows. Only the first address
                    // found is kept, and the cursor is closed whether or not it had a row.
                    Cursor ce = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                            new String[]{strID}, null);
                    if(ce != null)
                    {
                        if (ce.moveToFirst())
                        {
                            strEmail = ce.getString(ce.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        }
                        ce.close();
                    }

                    // only contacts reachable by phone or e-mail are listed
                    if(nHasPhone > 0 || (strEmail != null && !strEmail.isEmpty()))
                    {
                        // A null address becomes "" so the isEmpty check below and the adapter's
                        // checks work on a non-null string.
                        if(strEmail == null)
                            strEmail = "";

                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{strID}, null);

                        // The size before the phone rows are added, compared after the loop to
                        // tell whether any phone row was appended.
                        int nRows = mData.size();
                        if (pCur != null)
                        {
                            // Each phone number gives its own list row, all sharing the same name
                            // and email. A contact with two numbers appears twice. A contact that
                            // has only an email gets one row without a number, below.
                            while (pCur.moveToNext())
                            {

                                String strPhone = pCur.getString(pCur.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER));

                                // A StringIndexOutOfBoundsException drops only that one number;
                                // the other numbers of the contact are still added.
                                try {
                                    ContactItem contactItem = new ContactItem(strID,
                                            strName,
                                            strPhone,
                                            strEmail,
                                            strAvatar);

                                    mData.add(contactItem);
                                } catch (StringIndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }

                            }

                            pCur.close();
                        }
                        // The size check also covers a contact whose HAS_PHONE_NUMBER is set but
                        // whose phone query gave null or no rows: with an e-mail it still gets one
                        // row with an empty number, and without one it gets none.
                        if (mData.size() == nRows && !strEmail.isEmpty())
                            mData.add(new ContactItem(strID, strName, "", strEmail, strAvatar));

                    }
                }
            }
            // Any non-null cursor is closed, including an empty one that the block above skipped.
            if (cursor != null)
                cursor.close();

            return null;
        }
    }

    /**
     * One list row. mPhone is "" for an e-mail-only row, and mEmail is "" when the contact has no
     * address.
     */
    private class ContactItem
    {
        private String mID;
        private String mName;
        private String mPhone;
        private String mEmail;
        private String mAvatar;

        ContactItem(String strID,
                     String strName,
                     String strPhone,
                     String strEmail,
                     String strAvatar)
        {
            mID = strID;
            mName = strName;
            mPhone = strPhone;
            mEmail = strEmail;
            mAvatar = strAvatar;
        }
    }

    /**
     * Caches a row's child views, each found with findViewById once, on first use, and reused when
     * the row is recycled.
     */
    private class ViewHolder
    {
        private View mRow;
        private TextView mTextName = null;
        private ImageView mImageAvatar = null;
        private ImageView mImageEmail = null;
        private ImageView mImageSms = null;

        private ViewHolder(View row)
        {
            mRow = row;
        }

        private TextView getName()
        {
            if(mTextName == null)
            {
                mTextName = (TextView)mRow.findViewById(R.id.textViewName);
            }

            return mTextName;
        }

        private ImageView getAvatar()
        {
            if(mImageAvatar == null)
            {
                mImageAvatar = (ImageView)mRow.findViewById(R.id.imageViewAvatar);
            }

            return mImageAvatar;
        }

        private ImageView getEmail()
        {
            if(mImageEmail == null)
            {
                mImageEmail = (ImageView)mRow.findViewById(R.id.imageViewEmail);
            }

            return mImageEmail;
        }

        private ImageView getSms()
        {
            if(mImageSms == null)
            {
                mImageSms = (ImageView)mRow.findViewById(R.id.imageViewSms);
            }

            return mImageSms;
        }
    }

    private class ContactsAdapter extends ArrayAdapter<ContactItem> {

        public ContactsAdapter(Context context, int resource, int textViewResourceId,
                              List<ContactItem> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ContactItem rowData = getItem(position);

            // Only a newly inflated row gets a holder, stored as its tag; recycled rows already
            // carry theirs.
            if(null == convertView)
            {
                convertView = mInflater.inflate(R.layout.item_contact, parent, false);
                ViewHolder holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            // Alternating shading: even positions get the ARGB colour 0xF0F0F0F0, odd ones opaque
            // white, set on every bind because views are recycled across positions.
            if (position % 2 == 0)
                convertView.setBackgroundColor(0xF0F0F0F0);
            else
                convertView.setBackgroundColor(0xFFFFFFFF);

            ViewHolder holder = (ViewHolder)convertView.getTag();
            TextView mTextName = holder.getName();
            // A null item leaves the recycled view's previous content in place.
            if(rowData != null)
            {
                mTextName.setText(rowData.mName);

                ImageView mImageAvatar = holder.getAvatar();
                // The thumbnail string only signals that a photo exists. The image itself is
                // loaded from the contact's photo subdirectory, built from its numeric id, for
                // example contacts/17/photo for id "17".
                if(rowData.mAvatar != null && !rowData.mAvatar.equals(""))
                {
                    Uri uContactPhotoURI = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(rowData.mID));
                    Uri uContactPhotoThumbnailURI = Uri.withAppendedPath(uContactPhotoURI, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                    mImageAvatar.setImageURI(uContactPhotoThumbnailURI);
                }
                else
                {
                    mImageAvatar .setImageResource(R.drawable.avatar);
                }

                ImageView mImageEmail = holder.getEmail();
                if(rowData.mEmail != null && !rowData.mEmail.equals(""))
                {
                    // VISIBLE is set again because a recycled row may have hidden the button. The
                    // address goes in the tag so the listener reads the current row's address when
                    // clicked.
                    mImageEmail.setVisibility(View.VISIBLE);
                    mImageEmail.setTag(rowData.mEmail);

                    mImageEmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            String strThisEmail = (String)view.getTag();

                            // An ACTION_SEND with an e-mail item type, wrapped in a chooser,
                            // pre-fills the recipient, subject and text of the invitation.
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            emailIntent.setType("vnd.android.cursor.item/email");
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { strThisEmail });
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "MEI Event Invitation");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "I would like to invite you to the MEI Event: invite-site.example");

                            startActivity(Intent.createChooser(emailIntent, "Send email using..."));
                        }
                    });
                }
                else
                {
                    // GONE also removes the button's space, unlike INVISIBLE.
                    mImageEmail.setVisibility(View.GONE);
                }

                ImageView mImageSms = holder.getSms();
                // The SMS button appears only on rows with a number, so an e-mail-only row shows
                // just the e-mail button.
                if(rowData.mPhone != null && !rowData.mPhone.equals(""))
                {
                    mImageSms.setVisibility(View.VISIBLE);
                    mImageSms.setTag(rowData.mPhone);

                    mImageSms.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            String strThisPhone = (String)view.getTag();
                            // An ACTION_VIEW with the SMS/MMS directory type, whose "address" and
                            // "sms_body" extras pre-fill the recipient and the invitation text.
                            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                            smsIntent.setType("vnd.android-dir/mms-sms");
                            smsIntent.putExtra("address", strThisPhone);
                            smsIntent.putExtra("sms_body","I would like to invite you to the MEI Event: invite-site.example");
                            startActivity(smsIntent);

                        }
                    });
                }
                else
                {
                    mImageSms.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }

    private CoordinatorLayout mCoordinatorLayout;
    /**
     * Shows a long snackbar anchored to the coordinator layout. Its text is vertically centred,
     * with a warning icon on the left and 40 pixels between icon and text.
     */
    public void ShowSnack(String strText)
    {
        Snackbar snackbar = Snackbar
                .make(mCoordinatorLayout, strText, Snackbar.LENGTH_LONG);

        // The snackbar's own text view is looked up by the design library's id so that its gravity
        // and icon can be changed.
        TextView textView = (TextView)snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);
        textView.setCompoundDrawablePadding(40);

        snackbar.show();
    }
}
