/*
 * Tests the Photos screen against the local server, with storage already granted before each test.
 * The upload test goes through UploadActivity's checks in order and hands the OK result back to
 * Photos, which then lists the new photo with its author. The delete test posts straight to the
 * upload and delete handlers through NetHelper. It checks that only the owner sees the delete
 * button and may delete.
 */
package com.elrodor.mei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Photos: upload through UploadActivity, list, and delete by the owner only. */
public class PhotosTest extends AppTestBase {

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private PhotosActivity openPhotos() {
        MainActivity main = main();
        tap(main, 8);
        return follow(main, PhotosActivity.class);
    }

    /**
     * Posts a form body to the named handler on the API host and returns the response text.
     */
    private String post(String handler, String form) {
        return NetHelper.getInstance(RuntimeEnvironment.getApplication())
                .executeHttpPost("http://api.example/comet/" + handler + ".ashx", form);
    }

    @Test
    public void uploadsAPhotoThatIsThenListed() throws Exception {
        logIn("anna.berg@example.com", "anna123");
        PhotosActivity photos = openPhotos();
        shadowOf(photos).clickMenuItem(R.id.actionUpload);
        // Kept so the upload's result can later be delivered against this same request.
        Intent toUpload = shadowOf(photos).peekNextStartedActivityForResult().intent;
        UploadActivity upload = follow(photos, UploadActivity.class);

        // The checks run in order: a photo first, then the title.
        click(upload, R.id.buttonUpload);
        assertSnack(upload, "Please pick a photo");
        click(upload, R.id.imageViewPhoto);
        Intent pick = shadowOf(upload).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A PNG from the working directory stands as the picked image, returned as a file URI in
        // the result data.
        Uri image = Uri.fromFile(new File("stubs/server/event1.png").getAbsoluteFile());
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        click(upload, R.id.buttonUpload);
        assertSnack(upload, "Please enter the title");

        type(upload, R.id.editTextTitle, "Keynote");
        type(upload, R.id.editTextDesc, "The opening keynote, from the back row");
        click(upload, R.id.buttonUpload);
        waitFor(upload::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());

        // An OK result with no data is what makes Photos load its list again.
        shadowOf(photos).receiveResult(toUpload, Activity.RESULT_OK, null);
        View[] rows = ListsTest.rows(photos, R.id.listPhotos, 1);
        assertEquals("Keynote", text(rows[0], R.id.textViewTitle));
        assertEquals("The opening keynote, from the back row", text(rows[0], R.id.textViewDesc));
        assertEquals("by Anna Berg", text(rows[0], R.id.textViewUser));
        waitFor(() -> ListsTest.showsBitmap(rows[0], R.id.imageViewPhoto));
    }

    @Test
    public void onlyTheOwnerDeletesAPhoto() throws Exception {
        logIn("carl.dunn@example.com", "carl123");
        String carl = prefs().getString("token", "");
        // Base64 text can contain '+', '/' and '=', so it is percent-encoded before it goes into
        // the form body.
        String image = Base64.encodeToString(Files.readAllBytes(new File("stubs/server/face2.png").toPath()), Base64.NO_WRAP);
        // The server refuses an empty title just as the screen does.
        assertTrue(post("UPHandler", "token=" + carl + "&title=&image=" + Uri.encode(image)).contains("Please enter the title"));
        assertTrue(post("UPHandler", "token=" + carl + "&title=Poster&image=" + Uri.encode(image)).contains("\"result\":\"true\""));

        logIn("anna.berg@example.com", "anna123");
        View row = ListsTest.rows(openPhotos(), R.id.listPhotos, 1)[0];
        assertEquals("by Carl Dunn", text(row, R.id.textViewUser));
        assertEquals(View.GONE, row.findViewById(R.id.imageViewDelete).getVisibility());
        // Photo 1 is Carl's upload. The server refuses Anna's delete as well, not only the hidden
        // button.
        assertTrue(post("DPHandler", "token=" + prefs().getString("token", "") + "&id=1").contains("Only its owner"));

        logIn("carl.dunn@example.com", "carl123");
        PhotosActivity photos = openPhotos();
        row = ListsTest.rows(photos, R.id.listPhotos, 1)[0];
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewDelete).getVisibility());
        assertTrue(row.findViewById(R.id.imageViewDelete).performClick());
        ListView list = view(photos, R.id.listPhotos);
        // The adapter empties first; idling then lets the list view drop its row.
        waitFor(() -> list.getAdapter().getCount() == 0);
        idle(100);
        assertEquals(0, list.getChildCount()); // the deleted photo's row is gone from the screen too
    }
}
