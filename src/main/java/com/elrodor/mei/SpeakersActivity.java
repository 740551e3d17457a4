package com.elrodor.mei;

/**
 * Lists the conference's speakers with their avatars, names, titles and companies: the attendees'
 * screen and rows, without the chat button.
 */
public class SpeakersActivity extends AttendeesActivity {

    @Override
    protected String getListUrl() {
        // Same screen as attendees, filled from the speakers' handler, with no chat button.
        return "http://service.example/comet/SPHandler.ashx";
    }

    @Override
    protected boolean hasChat() {
        return false;
    }
}
