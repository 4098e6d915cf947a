// Stand-in for Crashlytics Answers (not served by any registry here): it sends nothing and
// logs each event it is given under the tag "Answers".
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logContentView(ContentViewEvent event) {
        Log.d("Answers", event.toString());
    }
}
