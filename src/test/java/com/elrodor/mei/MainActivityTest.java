/*
 * Checks that the main screen has an action bar and a grid of 13 tiles, each with its label and
 * icon. Taps on tiles that need a login are refused with a snack, and the Login tile opens
 * LoginActivity.
 */
package com.elrodor.mei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.GridView;
import android.widget.ImageView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Shadows;

public class MainActivityTest extends AppTestBase {

    @Test
    public void showsTheTilesAndAsksToLoginFirst() {
        MainActivity main = main();
        assertNotNull(((android.support.v7.app.AppCompatActivity) main).getSupportActionBar());
        GridView grid = view(main, R.id.gridView);
        String[] labels = {"Login", "My Account", "Attendees", "Information", "Agenda", "Speakers", "Venues", "Map",
                "Photos", "Foundation", "Food", "Contacts", "Video Chat"};
        int[] icons = {R.drawable.register, R.drawable.account, R.drawable.attendees, R.drawable.info, R.drawable.agenda,
                R.drawable.speakers, R.drawable.venues, R.drawable.maps, R.drawable.photos, R.drawable.foundation,
                R.drawable.food, R.drawable.addressbook, R.drawable.videochat};
        assertEquals(13, grid.getAdapter().getCount());
        // Each tile is bound into the previous tile's view, so every binding has to overwrite both
        // the label and the icon.
        View recycled = null;
        for (int i = 0; i < labels.length; i++) {
            View tile = grid.getAdapter().getView(i, recycled, grid);
            recycled = tile;
            assertEquals(labels[i], text(tile, R.id.grid_text));
            ImageView icon = (ImageView) tile.findViewById(R.id.grid_image);
            assertEquals(icons[i], Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        // Without a login, My Account, Attendees and Photos each refuse with their own snack.
        tap(main, 1);
        assertSnack(main, "Please login to open account details");
        tap(main, 2);
        assertSnack(main, "Please login to see Attendees");
        tap(main, 8);
        assertSnack(main, "Please login to see Photos");

        tap(main, 0);
        follow(main, LoginActivity.class);
    }
}
