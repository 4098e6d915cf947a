/*
 * Puts a new NewsListFragment for the feed_link string into the content view, starts its first
 * load and passes the share and save menu items to it.
 */
package com.dorvabex.breakingbites;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/** The launcher: shows the news of the feed link setting. */
public class MainActivity extends AppCompatActivity {

    private NewsListFragment newsListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        newsListFragment = NewsListFragment.newInstance(getString(R.string.feed_link));
        // commitNow attaches the fragment before loadData is called on the next line; a plain
        // commit would run later.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, newsListFragment).commitNow();
        newsListFragment.loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                newsListFragment.shareCurrentNews();
                return true;
            case R.id.action_save:
                newsListFragment.saveCurrentNews();
                return true;
        }
        // Other items, such as action_tofirst, are left to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
