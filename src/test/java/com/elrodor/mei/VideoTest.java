package com.elrodor.mei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Video chat: the camera and microphone permission, then the page from the server. */
public class VideoTest extends AppTestBase {

    @Test
    public void opensTheVideoChatAfterThePermissionPrompt() {
        MainActivity main = main();
        tap(main, 12);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals("android.permission.CAMERA", asked.requestedPermissions[0]);
        assertEquals("android.permission.RECORD_AUDIO", asked.requestedPermissions[1]);
        shadowOf(main).getNextStartedActivity(); // the permission prompt
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle(100);
        VideoActivity video = follow(main, VideoActivity.class);
        WebView web = view(video, R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:" + server.getPort() + "/comet/video.html", url);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(NetHelper.getInstance(video).executeHttpGet(url).contains("getUserMedia"));

        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertSnack(main, "Until you grant the permission, application can't display images and avatars");
        idle(2000);
        assertNull(shadowOf(main).getNextStartedActivity());
        idle(1000);
        follow(main, VideoActivity.class);
    }
}
