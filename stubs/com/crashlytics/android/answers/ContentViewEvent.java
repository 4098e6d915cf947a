// Stand-in for Crashlytics Answers (not served by any registry here): the members the app calls.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContentViewEvent {

    private final Map<String, String> attributes = new LinkedHashMap<>();

    public ContentViewEvent putContentType(String contentType) {
        return putCustomAttribute("contentType", contentType);
    }

    public ContentViewEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return "contentView " + attributes;
    }
}
