/*
 * An information screen that shows the foundation text through TextActivity's layout.
 */
package com.elrodor.mei;

public class FoundationActivity extends TextActivity {

    public FoundationActivity() {
        super(R.string.foundation_text);
    }
}
