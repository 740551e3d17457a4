/*
 * Tests the chat room that opens from an attendee's row, with storage granted before each test.
 * openChatWith finds the named row, waits for its avatar and taps chat. Anna's and Carl's room
 * activities both stay open; each sends a message, and each room has to show both. Messages are
 * matched as "Name: text" items in the message list's adapter. A room opened with a token the
 * server does not know shows the placeholder avatar and the server's error.
 */
package com.elrodor.mei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The chat room between two attendees. */
public class RoomTest extends AppTestBase {

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens Attendees and taps the chat button on the row of the person named. */
    private RoomActivity openChatWith(String name) {
        MainActivity main = main();
        tap(main, 2);
        AttendeesActivity attendees = follow(main, AttendeesActivity.class);
        // Chat is tapped only on the row whose name matches, after its avatar has loaded, since
        // the room's extras carry the avatar's file path.
        for (View row : ListsTest.rows(attendees, R.id.listAttendees, 3)) {
            if (text(row, R.id.textViewName).equals(name)) {
                waitFor(() -> ListsTest.showsBitmap(row, R.id.imageViewAvatar));
                assertTrue(row.findViewById(R.id.imageViewChat).performClick());
            }
        }
        return follow(attendees, RoomActivity.class);
    }

    private static boolean shows(RoomActivity room, String line) {
        ListView list = view(room, R.id.listMessages);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).equals(line))
                return true;
        return false;
    }

    @Test
    public void twoAttendeesChat() {
        logIn("anna.berg@example.com", "anna123");
        RoomActivity annas = openChatWith("Carl Dunn");
        assertEquals("Carl Dunn", annas.getSupportActionBar().getTitle());
        assertTrue(ListsTest.showsBitmap(annas.getWindow().getDecorView(), R.id.imageViewAvatar));
        // Sending an empty message adds nothing, even after a second of idling.
        click(annas, R.id.buttonSend);
        idle(1000);
        assertEquals(0, ((ListView) view(annas, R.id.listMessages)).getAdapter().getCount());
        type(annas, R.id.editTextMessage, "Hello Carl");
        click(annas, R.id.buttonSend);
        waitFor(() -> shows(annas, "Anna Berg: Hello Carl"));
        // A sent message clears the input field.
        assertEquals("", text(annas.getWindow().getDecorView(), R.id.editTextMessage));

        logIn("carl.dunn@example.com", "carl123");
        RoomActivity carls = openChatWith("Anna Berg");
        waitFor(() -> shows(carls, "Anna Berg: Hello Carl"));
        type(carls, R.id.editTextMessage, "Hi Anna");
        click(carls, R.id.buttonSend);
        waitFor(() -> shows(carls, "Carl Dunn: Hi Anna"));

        // Anna's room, opened before Carl's, must later show his reply as well.
        waitFor(() -> shows(annas, "Carl Dunn: Hi Anna"));
        ListView list = view(annas, R.id.listMessages);
        // The older message stays first, at position 0.
        assertEquals("Anna Berg: Hello Carl", list.getAdapter().getItem(0));
    }

    @Test
    public void anUnknownTokenGetsTheServersError() {
        prefs().edit().putString("token", "unknown").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomActivity.class)
                .putExtra("userdata", "/no/such/file|2|Carl Dunn");
        RoomActivity room = Robolectric.buildActivity(RoomActivity.class, intent).setup().get();
        assertEquals(R.drawable.avatar, shadowOf(((android.widget.ImageView) view(room, R.id.imageViewAvatar))
                .getDrawable()).getCreatedFromResId());
        assertSnack(room, "Unknown token");
    }
}
