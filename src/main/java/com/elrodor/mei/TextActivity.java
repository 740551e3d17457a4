/*
 * A base for plain information screens. Each subclass passes a string resource id to the
 * constructor, and onCreate shows that text under a toolbar whose Up arrow goes back.
 */
package com.elrodor.mei;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

/**
 * A plain information screen: the toolbar with the screen's title and Up, and a scrolling text.
 */
public abstract class TextActivity extends AppCompatActivity {

    private final int mTextId;

    /**
     * The id must name a string resource, because setText(int) looks it up when the screen is
     * created.
     */
    protected TextActivity(int nTextId) {
        mTextId = nTextId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up behaves like Back, so it returns to whichever screen opened this one.
                onBackPressed();
            }
        });

        ((TextView) findViewById(R.id.textViewText)).setText(mTextId);
    }
}
