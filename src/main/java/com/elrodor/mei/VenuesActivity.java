/*
 * An information screen that shows the venues text through TextActivity's layout.
 */
package com.elrodor.mei;

public class VenuesActivity extends TextActivity {

    public VenuesActivity() {
        super(R.string.venues_text);
    }
}
