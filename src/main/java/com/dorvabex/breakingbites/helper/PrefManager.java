/*
 * Reads and writes the app's private preferences: a post list as one Gson JSON string, and the
 * language setting.
 */
package com.dorvabex.breakingbites.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvabex.breakingbites.picasa.model.Post;
import com.google.gson.Gson;

import java.util.List;
import java.util.Locale;

public class PrefManager {

    public static final String PREF_NAME = "breakingbites";
    public static final String KEY_POSTS = "posts";
    private static final String KEY_LANGUAGE = "language";

    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void storePosts(List<Post> posts) {
        // Replaces the whole list, and an empty list stores []. apply updates memory at once and
        // disk later.
        pref.edit().putString(KEY_POSTS, new Gson().toJson(posts)).apply();
    }

    /** The language the user chose, or the device's when none is stored. */
    public String getCurrentLanguage() {
        // The default is a language code only, such as en.
        return pref.getString(KEY_LANGUAGE, Locale.getDefault().getLanguage());
    }
}
