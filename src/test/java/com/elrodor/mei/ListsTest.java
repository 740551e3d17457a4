/*
 * Tests the Agenda, Attendees and Information lists, whose data and images come from the local
 * HTTP server on server.getPort(), and the ImageLoader that fills their image views. Each screen
 * is reached by tapping a tile of the main grid by its position. rows makes the adapter bind every
 * row afresh, so rows can be checked without being laid out on screen. showsBitmap tells a
 * downloaded picture apart from the avatar placeholder.
 */
package com.elrodor.mei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Agenda, Attendees and Information lists, and the ImageLoader that shows their images. */
public class ListsTest extends AppTestBase {

    /** The list's rows as its adapter binds them, once loaded. */
    static View[] rows(Activity activity, int listId, int count) {
        ListView list = view(activity, listId);
        // Waits for at least count rows, but the array takes the adapter's count at that moment,
        // so callers that care assert the exact length themselves.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= count);
        View[] rows = new View[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++)
            rows[i] = list.getAdapter().getView(i, null, list);
        return rows;
    }

    static boolean showsBitmap(View row, int id) {
        ImageView image = (ImageView) row.findViewById(id);
        // Both must hold: a bitmap drawable that was not made from R.drawable.avatar. The
        // placeholder therefore gives false even though it is also a bitmap.
        return image.getDrawable() instanceof BitmapDrawable
                && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.avatar;
    }

    @Test
    public void agendaShowsTheSessions() {
        MainActivity main = main();
        // Tile 4 of the main grid is Agenda.
        tap(main, 4);
        View[] rows = rows(follow(main, AgendaActivity.class), R.id.listAgenda, 5);
        assertEquals(5, rows.length);
        assertEquals("09:30", text(rows[1], R.id.textViewTime));
        assertEquals("Opening keynote", text(rows[1], R.id.textViewSession));
        assertEquals("Anna Berg", text(rows[1], R.id.textViewSpeaker));
        assertEquals("Main hall", text(rows[1], R.id.textViewLocation));
        // Row 0 has no speaker and row 3 no location; the missing field is hidden with GONE rather
        // than left showing empty text.
        assertEquals(View.GONE, rows[0].findViewById(R.id.textViewSpeaker).getVisibility());
        assertEquals(View.GONE, rows[3].findViewById(R.id.textViewLocation).getVisibility());
        assertEquals(View.VISIBLE, rows[0].findViewById(R.id.textViewLocation).getVisibility());
    }

    @Test
    public void attendeesAfterTheStoragePermissionOpenTheChat() {
        logIn("anna.berg@example.com", "anna123");
        MainActivity main = main();
        // Attendees opens only after the storage permission is granted, and tapAndGrant returns
        // the request that was made.
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", tapAndGrant(main, 2).requestedPermissions[0]);
        AttendeesActivity attendees = follow(main, AttendeesActivity.class);
        View[] rows = rows(attendees, R.id.listAttendees, 3);
        assertEquals("Anna Berg", text(rows[0], R.id.textViewName));
        // The logged-in user's own row hides the chat button with INVISIBLE, so it keeps its
        // layout space.
        assertEquals(View.INVISIBLE, rows[0].findViewById(R.id.imageViewChat).getVisibility());
        assertEquals("Carl Dunn", text(rows[1], R.id.textViewName));
        assertEquals("Researcher", text(rows[1], R.id.textViewTitle));
        assertEquals("Contoso University", text(rows[1], R.id.textViewCompany));
        // The avatar must be loaded before the chat tap, because the room's extras carry the path
        // of its cached file.
        waitFor(() -> showsBitmap(rows[1], R.id.imageViewAvatar));

        assertTrue(rows[1].findViewById(R.id.imageViewChat).performClick());
        Intent room = shadowOf(attendees).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        String avatar = attendees.mImageLoader.fileCache.getFile(
                "http://127.0.0.1:" + server.getPort() + "/img/face2.png").getPath();
        // "userdata" joins three parts with pipes: the avatar's cache file path, user id 2 and the
        // display name.
        assertEquals(avatar + "|2|Carl Dunn", room.getStringExtra("userdata"));
        assertTrue(new File(avatar).isFile());
        // Carl's row recycled for Eva, who has no avatar, drops Carl's picture.
        ListView list = view(attendees, R.id.listAttendees);
        // Row 2 is bound into Carl's view, passed as convertView; Eva has no avatar, so the reused
        // view must not keep Carl's bitmap.
        assertFalse(showsBitmap(list.getAdapter().getView(2, rows[1], list), R.id.imageViewAvatar));

        // Left before its first load and back: the list still loads.
        ActivityController<AttendeesActivity> again = Robolectric.buildActivity(AttendeesActivity.class).setup();
        // The activity is paused and idled for a second before resuming, so resuming has to start
        // the load that was interrupted.
        again.pause();
        idle(1000);
        again.resume();
        rows(again.get(), R.id.listAttendees, 3);
    }

    @Test
    public void informationShowsTheEvents() {
        MainActivity main = main();
        tap(main, 3);
        View[] rows = rows(follow(main, EventsActivity.class), R.id.listEvents, 3);
        assertEquals("Welcome reception", text(rows[0], R.id.textViewTitle));
        assertEquals("Drinks and snacks in the foyer of the congress centre.", text(rows[0], R.id.textViewDesc));
        assertEquals("March 07, 2015", text(rows[0], R.id.textViewDate));
        waitFor(() -> showsBitmap(rows[0], R.id.imageViewEvent));
    }

    @Test
    public void imageLoaderUsesTheCacheFileAndKeepsThePlaceholderOnFailure() throws Exception {
        // Some activity is needed as the context that DisplayImage is given alongside the view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication());
        String cached = "http://127.0.0.1:" + server.getPort() + "/img/only-in-cache.png";
        try (FileOutputStream out = new FileOutputStream(loader.fileCache.getFile(cached))) {
            // Writes an 8x8 PNG straight into the cache file for a URL the server does not serve,
            // so a width of 8 can only come from the cache.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView fromCache = new ImageView(activity);
        loader.DisplayImage(cached, activity, fromCache);
        waitFor(() -> ((BitmapDrawable) fromCache.getDrawable()).getBitmap().getWidth() == 8);

        String missing = "http://127.0.0.1:" + server.getPort() + "/img/missing.png";
        ImageView failed = new ImageView(activity);
        loader.DisplayImage(missing, activity, failed);
        // A failed load leaves nothing to wait for, so the test sleeps in real time and then runs
        // the main looper before checking.
        Thread.sleep(500);
        idle(500);
        assertEquals(R.drawable.avatar, shadowOf(failed.getDrawable()).getCreatedFromResId());
        // A failed download leaves no cache file behind.
        assertFalse(loader.fileCache.getFile(missing).exists());
    }
}
