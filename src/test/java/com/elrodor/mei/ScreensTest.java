package com.elrodor.mei;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;

/** Speakers, Venues, Foundation and Food screens. */
public class ScreensTest extends AppTestBase {

    @Test
    public void speakersAfterTheStoragePermission() {
        MainActivity main = main();
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", tapAndGrant(main, 5).requestedPermissions[0]);
        SpeakersActivity speakers = follow(main, SpeakersActivity.class);
        assertEquals("Speakers", speakers.getSupportActionBar().getTitle());
        View[] rows = ListsTest.rows(speakers, R.id.listAttendees, 3);
        assertEquals("Anna Berg", text(rows[0], R.id.textViewName));
        assertEquals("Program chair", text(rows[0], R.id.textViewTitle));
        assertEquals("Northwind Labs", text(rows[0], R.id.textViewCompany));
        waitFor(() -> ListsTest.showsBitmap(rows[0], R.id.imageViewAvatar));
        assertEquals("Grace Hill", text(rows[2], R.id.textViewName));
        assertEquals(View.GONE, rows[2].findViewById(R.id.textViewCompany).getVisibility());
        for (View row : rows)
            assertEquals(View.INVISIBLE, row.findViewById(R.id.imageViewChat).getVisibility());
    }

    @Test
    public void venuesFoundationAndFoodShowTheirText() {
        Object[][] screens = {
                {6, VenuesActivity.class, "Venues", R.string.venues_text},
                {9, FoundationActivity.class, "Foundation", R.string.foundation_text},
                {10, FoodActivity.class, "Food", R.string.food_text}};
        for (Object[] screen : screens) {
            MainActivity main = main();
            tap(main, (Integer) screen[0]);
            @SuppressWarnings("unchecked")
            AppCompatActivity activity = follow(main, (Class<AppCompatActivity>) screen[1]);
            assertEquals(screen[2], activity.getSupportActionBar().getTitle());
            assertEquals(activity.getString((Integer) screen[3]),
                    text(activity.getWindow().getDecorView(), R.id.textViewText));
        }
    }
}
