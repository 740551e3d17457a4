/*
 * Tests the Map tile's choice of app and the Contacts screen. DeviceContacts is registered as the
 * contacts provider and answers the contact, email and phone queries from fixed rows. The map test
 * adds geo viewers one by one so that each branch is reached: none, any viewer, and the maps app.
 * The contacts test denies and then grants the permission, and checks one row for each phone
 * number and the email and SMS intents the rows start.
 */
package com.elrodor.mei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** The Map tile and the Contacts screen. */
public class MapContactsTest extends AppTestBase {

    /** The device's contacts: Jane with two numbers and an e-mail, Nobody with neither, Mia with an e-mail. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The contact list and the email and phone lookups are told apart by URI path alone;
            // selection and projection are ignored.
            String path = uri.getPath();
            if (path.equals("/contacts")) {
                MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER});
                // HAS_PHONE_NUMBER is 1 only for Jane, so only her contact has phone rows.
                cursor.addRow(new Object[]{1, "Jane Roe", null, 1});
                cursor.addRow(new Object[]{2, "Nobody", null, 0});
                cursor.addRow(new Object[]{3, "Mia Mail", null, 0});
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Data.DATA1});
            // For email and phone lookups, args[0] is taken as the contact id. Contact 1 gets
            // Jane's email, contact 3 Mia's, and contact 2 none.
            if (!args[0].equals("2") && path.equals("/data/emails"))
                cursor.addRow(new Object[]{args[0].equals("1") ? "jane.roe@example.com" : "mia@example.com"});
            // Only contact 1 has phones, and it has two, so Jane yields two list rows.
            if (args[0].equals("1") && path.equals("/data/phones")) {
                cursor.addRow(new Object[]{"+1 555 0201"});
                cursor.addRow(new Object[]{"+1 555 0202"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Registers an activity in the given package that answers VIEW intents with a geo URI, so that
     * map intents resolve.
     */
    private static void installViewer(String pkg) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName viewer = new ComponentName(pkg, pkg + ".View");
        packages.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("geo");
        packages.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void mapOpensTheMapsAppElseAnyViewerElseAsksForOne() {
        // With activity checks on, starting an intent that nothing resolves fails, which makes the
        // no-app branch reachable.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity main = main();
        tap(main, 7);
        assertSnack(main, "Please install a maps application");
        assertNull(shadowOf(main).getNextStartedActivity());

        installViewer("org.example.atlas");
        tap(main, 7);
        Intent any = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("geo:36.9491249,-122.067008"), any.getData());
        // With no package set, any installed geo viewer can handle the intent.
        assertNull(any.getPackage());

        installViewer("com.google.android.apps.maps");
        tap(main, 7);
        Intent maps = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // Once the maps app is installed, the intent is aimed at its package.
        assertEquals("com.google.android.apps.maps", maps.getPackage());
    }

    @Test
    public void contactsAfterThePermissionListEachNumberAndInvite() {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        MainActivity main = main();
        tap(main, 11);
        ContactsActivity contacts = follow(main, ContactsActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(contacts).getLastRequestedPermission();
        assertEquals("android.permission.READ_CONTACTS", asked.requestedPermissions[0]);
        // The permission result is delivered by hand; a denial shows the snack and loads no list.
        contacts.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertSnack(contacts, "Until you grant the permission, application can't display the contacts");
        idle(1000);
        assertNull(((android.widget.ListView) view(contacts, R.id.listContacts)).getAdapter());

        contacts.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Three rows: Jane once for each of her two numbers and Mia once; Nobody has neither a
        // phone nor an email and is left out.
        View[] rows = ListsTest.rows(contacts, R.id.listContacts, 3);
        assertEquals(3, rows.length);
        assertEquals("Jane Roe", text(rows[1], R.id.textViewName));
        assertEquals("Mia Mail", text(rows[2], R.id.textViewName));
        // Mia has no number, so her SMS button is gone.
        assertEquals(View.GONE, rows[2].findViewById(R.id.imageViewSms).getVisibility());
        // Contacts without a thumbnail show the avatar drawable.
        assertEquals(R.drawable.avatar, shadowOf(((android.widget.ImageView) rows[0].findViewById(R.id.imageViewAvatar))
                .getDrawable()).getCreatedFromResId());
        // Takes the permission prompt off the queue so that the next started activity is the email
        // chooser.
        shadowOf(contacts).getNextStartedActivity(); // the permission prompt

        rows[0].findViewById(R.id.imageViewEmail).performClick();
        Intent chooser = shadowOf(contacts).getNextStartedActivity();
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("jane.roe@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        rows[1].findViewById(R.id.imageViewSms).performClick();
        Intent sms = shadowOf(contacts).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        // Row 1 is Jane's second number, so SMS goes to +1 555 0202.
        assertEquals("+1 555 0202", sms.getStringExtra("address"));
    }
}
