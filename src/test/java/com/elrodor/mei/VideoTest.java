package com.elrodor.mei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Video chat: the camera and microphone permission, then the page from the server. */
public class VideoTest extends AppTestBase {

    @Test
    public void opensTheVideoChatAfterThePermissionPrompt() {
        MainActivity main = main();
        ShadowActivity.PermissionsRequest asked = tapAndGrant(main, 12);
        assertArrayEquals(new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"},
                asked.requestedPermissions);
        VideoActivity video = follow(main, VideoActivity.class);
        WebView web = view(video, R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:" + server.getPort() + "/comet/video.html", url);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(NetHelper.getInstance(video).executeHttpGet(url).contains("getUserMedia"));
        String[][] granted = new String[1][];
        PermissionRequest cameraAndMicrophone = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(url); }
            public String[] getResources() {
                return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
            }
            public void grant(String[] resources) { granted[0] = resources; }
            public void deny() { }
        };
        shadowOf(web).getWebChromeClient().onPermissionRequest(cameraAndMicrophone);
        assertArrayEquals(cameraAndMicrophone.getResources(), granted[0]);

        // Without the camera or the microphone the video chat does not open.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertSnack(main, "Until you grant the permission, application can't display images and avatars");
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        idle(3500);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
