/*
 * Robolectric tests that run the app end to end against a local HTTP FeedServer. start serves a
 * JSON feed on the port named in the feed_link string, builds MainActivity and picks up its
 * NewsListFragment and vertical pager. Every test must call start first, since the @After method
 * stops the server it made. Tests wait on the main looper while real replies arrive, read private
 * fields by reflection, and check what Answers and InterstitialAd log under the tags Answers and
 * Ads.
 */
package com.dorvabex.breakingbites;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;

import com.android.volley.VolleyLog;
import com.dorvabex.breakingbites.helper.PrefManager;
import com.dorvabex.breakingbites.picasa.model.Post;
import com.google.android.gms.ads.AdListener;
import com.google.gson.Gson;

import feed.FeedServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Each job of the app, started as its users start it, against the feed stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewsAppTest {

    FeedServer server;
    MainActivity activity;
    NewsListFragment fragment;
    VerticalViewPager pager;
    /**
     * Tests append parameters with an ampersand, so the feed link must already carry a query.
     */
    String link;

    /**
     * Builds one post in the shape the app parses: title, excerpt and content under rendered, and
     * source link, display name and type under cmb2.newsbites_metabox, with a null image. Titles
     * must not contain a single quote, since they are pasted into the text.
     */
    static JSONObject post(int id, String title) throws Exception {
        return new JSONObject("{'id':" + id + ",'date':'2026-12-01T10:00:00','title':{'rendered':'" + title
                + "'},'excerpt':{'rendered':'Excerpt " + id + "'},'content':{'rendered':'Story " + id
                + "'},'featured_image_big_url':null,'cmb2':{'newsbites_metabox':{'newsbites_source_url':"
                + "'https://news.test/" + id + "','newsbites_display_name':'Source " + id + "','newsbites_type':'World'}}}");
    }

    /**
     * Both ends are included: feed(1, 3) gives posts 1 to 3, titled News 1 to News 3.
     */
    static String feed(int first, int last) throws Exception {
        JSONArray posts = new JSONArray();
        for (int id = first; id <= last; id++) {
            posts.put(post(id, "News " + id));
        }
        return posts.toString();
    }

    /** Serves the feed on the port of the feed link setting, then starts the launcher activity. */
    void start(String feedJson) throws Exception {
        link = RuntimeEnvironment.getApplication().getString(R.string.feed_link);
        // The link must name a port, because Uri.getPort gives -1 otherwise.
        server = new FeedServer(Uri.parse(link).getPort(), feedJson);
        // setup creates, starts, resumes and shows the activity, so MainActivity.onCreate has
        // already called loadData.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = (NewsListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        pager = activity.findViewById(R.id.vertical_viewpager);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, its clock going with real time, until done. */
    static void waitFor(BooleanSupplier done, int steps) throws Exception {
        // Each step runs 10 ms of looper time and sleeps 10 ms, so 400 steps give up after about 4
        // seconds. It never fails by itself, so callers assert afterwards.
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    void waitForPages(int count) throws Exception {
        waitFor(() -> pager.getAdapter().getCount() == count, 400);
        assertEquals(count, pager.getAdapter().getCount());
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    static List<Integer> ids(NewsListFragment fragment) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (Post p : NewsAppTest.<List<Post>>field(fragment, "postList")) {
            ids.add(p.getId());
        }
        return ids;
    }

    static boolean logged(String tag, String text) throws Exception {
        // Waits up to about 4 seconds for a matching line, then checks once more for the result.
        waitFor(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text)), 400);
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /** A finger drags along the pager from fromY to toY, given as fractions of its height. */
    void swipe(float fromY, float toY) {
        // Twelve events 20 ms apart at mid width: a down at fromY, ten moves ending at toY, then
        // an up at toY, since i is capped at 10. On a 1000 pixel pager, swipe(0.8, 0.2) goes 800,
        // 740 and on to 200.
        float h = pager.getHeight();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float y = (fromY + (toY - fromY) * Math.min(i, 10) / 10) * h;
            // VerticalViewPager swaps the axes, so this vertical drag is what turns its pages.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, pager.getWidth() / 2f, y, 0));
        }
        shadowOf(getMainLooper()).idle();
    }

    /** A caller puts a new list screen in place, as MainActivity does. */
    NewsListFragment newListScreen() {
        // No loadData is called here, so a test can call handleNotification or initURL before the
        // first load.
        fragment = NewsListFragment.newInstance(link);
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        pager = activity.findViewById(R.id.vertical_viewpager);
        return fragment;
    }

    /** Also the README's start: it prints each post that the app loaded from stubs/posts.json. */
    @Test
    public void startShowsEachPostOfTheFeed() throws Exception {
        JSONArray feed = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/posts.json"))));
        start(feed.toString());
        waitForPages(feed.length());
        List<Post> posts = field(fragment, "postList");
        for (int i = 0; i < feed.length(); i++) {
            assertEquals(feed.getJSONObject(i).getInt("id"), posts.get(i).getId());
            System.out.println("Page " + i + ": " + posts.get(i).getName() + " | " + posts.get(i).getSourceNme());
        }
        assertEquals(posts.get(0).getName(), ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void feedRulesAndErrorPaths() throws Exception {
        start(new JSONArray().put(post(1, "Kept").put("featured_image_big_url", "http://localhost/1.jpg"))
                .put(post(2, "No image, bad date").put("date", "yesterday"))
                .put(post(3, "No cmb2").put("cmb2", JSONObject.NULL))
                .put(post(4, "After the broken post")).toString());
        // Only posts 1 and 2 are expected: neither the post with a null cmb2 nor the one after it
        // reaches the list.
        waitForPages(2);
        List<Post> posts = field(fragment, "postList");
        // Shows where each feed key lands: title in name, excerpt in description, content in
        // descriptionLarge, and the metabox values in url, sourceNme and category.
        assertEquals("{\"id\":1,\"name\":\"Kept\",\"imge\":\"http://localhost/1.jpg\",\"timeStamp\":\"2026-12-01T10:00:00\","
                + "\"description\":\"Excerpt 1\",\"descriptionLarge\":\"Story 1\",\"url\":\"https://news.test/1\","
                + "\"sourceNme\":\"Source 1\",\"category\":\"World\"}", new Gson().toJson(posts.get(0)));
        assertNull(posts.get(1).getImge());
        assertNull(posts.get(1).getTimeStamp());

        // With per_page=0, FeedServer returns an empty array with status 200.
        fragment.initURL(link + "&per_page=0");
        fragment.loadData();
        assertTrue(logged("NewsListFragment", "No Response From Server"));

        // VolleyLog writes its debug lines only when DEBUG is set.
        VolleyLog.DEBUG = true;
        // Page 9 lies past the four posts, so FeedServer answers 400.
        fragment.initURL(link + "&page=9");
        fragment.loadData();
        assertTrue(logged("Volley", "onErrorResponse"));
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void swipeMovesBetweenPages() throws Exception {
        // The title has more than 60 characters, so the logged Article Name is its first 60.
        String longTitle = "A title of more than sixty characters, so that only its start is logged";
        start(new JSONArray().put(post(1, "First")).put(post(2, longTitle)).put(post(3, "Third")).toString());
        waitForPages(3);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        MenuItem toFirst = NewsAppTest.<Menu>field(fragment, "mMenu").findItem(R.id.action_tofirst);

        swipe(0.8f, 0.2f);
        assertEquals(1, pager.getCurrentItem());
        // The content type must match the device language.
        assertTrue(logged("Answers", "{contentType=" + Locale.getDefault().getLanguage() + ", Article Name=" + longTitle.substring(0, 60) + "}"));
        // Off page 0 the item is visible with the scroll-to-top icon and pull-to-refresh is off.
        // Back on page 0 the item hides, shows the refresh icon, and refresh is on again.
        assertTrue(toFirst.isVisible());
        assertEquals(R.drawable.ic_scroll_to_top, shadowOf(toFirst.getIcon()).getCreatedFromResId());
        assertFalse(refresh.isEnabled());

        swipe(0.2f, 0.8f);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(toFirst.isVisible());
        assertEquals(R.drawable.ic_refresh, shadowOf(toFirst.getIcon()).getCreatedFromResId());
        assertTrue(refresh.isEnabled());
    }

    @Test
    public void movingOntoEveryEighthPostLoadsTheNextPageOnce() throws Exception {
        start(feed(1, 30));
        waitForPages(10);
        // Moving onto index 8 of 10 brings posts 11 to 20, and index 16 later brings 21 to 30.
        pager.setCurrentItem(8, false);
        waitForPages(20);
        assertEquals(20, (int) ids(fragment).get(19));
        assertNull(((NewsListFragment.ImagePagerAdapter) pager.getAdapter()).getFragment(0));

        // Leaving index 8 and coming back loads nothing more: after about a second the count is
        // still 20.
        pager.setCurrentItem(7, false);
        pager.setCurrentItem(8, false);
        waitFor(() -> false, 100);
        assertEquals(20, pager.getAdapter().getCount());

        // With the server down, the load for index 16 fails. A new server on the same port, plus a
        // move off and back onto 16, retries it.
        server.stop();
        VolleyLog.DEBUG = true;
        pager.setCurrentItem(16, false);
        assertTrue(logged("Volley", "onErrorResponse"));
        server = new FeedServer(Uri.parse(link).getPort(), feed(1, 30));
        pager.setCurrentItem(15, false);
        pager.setCurrentItem(16, false);
        waitForPages(30);
        assertEquals(30, (int) ids(fragment).get(29));
    }

    @Test
    public void pullToRefreshReloadsFromTheBaseLink() throws Exception {
        start(feed(1, 30));
        waitForPages(10);
        pager.setCurrentItem(8, false);
        waitForPages(20);
        pager.setCurrentItem(0, false);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        // Set by hand, because calling the listener directly does not set it; the fragment must
        // clear it.
        refresh.setRefreshing(true);

        // SwipeRefreshLayout's private listener, called as a pull would call it.
        SwipeRefreshLayout.OnRefreshListener pull = field(refresh, "mListener");
        pull.onRefresh();
        // Before any reply, the stored posts are already an empty list.
        assertEquals("[]", activity.getSharedPreferences(PrefManager.PREF_NAME, 0).getString(PrefManager.KEY_POSTS, null));
        waitForPages(10);
        // The reload starts again from post 1, even though 20 posts were shown.
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), ids(fragment));
        assertFalse(refresh.isRefreshing());

        pager.setCurrentItem(8, false);
        waitForPages(20);

        // A refresh that fails must still clear the refreshing state.
        server.stop();
        pager.setCurrentItem(0, false);
        refresh.setRefreshing(true);
        pull.onRefresh();
        waitFor(() -> !refresh.isRefreshing(), 400);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void toFirstMenuItemGoesToTheFirstPage() throws Exception {
        start(feed(1, 3));
        waitForPages(3);
        pager.setCurrentItem(2);
        shadowOf(activity).clickMenuItem(R.id.action_tofirst);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void shareSendsTheCurrentCardAsAnImage() throws Exception {
        start(feed(1, 3));
        waitForPages(3);
        pager.setCurrentItem(1);
        shadowOf(activity).clickMenuItem(R.id.action_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The file name is the title News 2 with its space turned into an underscore.
        assertEquals("content://com.dorvabex.breakingbites.fileprovider/pictures/News_2.png",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("News 2\nhttps://news.test/2", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveOnTheFirstPageWritesItsCard() throws Exception {
        start(feed(1, 3));
        waitForPages(3);
        shadowOf(activity).clickMenuItem(R.id.action_save);

        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "News_1.png");
        assertTrue(file.length() > 0);
        assertEquals("Saved to " + file.getPath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationArticleGoesFirstAndOnce() throws Exception {
        start(feed(1, 2));
        waitForPages(2);
        // Only the id is set. The first load gives 2 then 1, so the feed's post 2 is not repeated;
        // a second loadData appends the whole feed, giving 2, 1, 1, 2.
        Post article = new Post();
        article.setId(2);
        NewsListFragment f = newListScreen();
        f.handleNotification(article, true);
        f.loadData();
        waitForPages(2);
        assertEquals(List.of(2, 1), ids(f));
        f.loadData();
        waitForPages(4);
        assertEquals(List.of(2, 1, 1, 2), ids(f));
    }

    @Test
    public void initUrlLoadsAnotherLink() throws Exception {
        start(feed(1, 5));
        waitForPages(5);
        NewsListFragment f = newListScreen();
        // For page 2 of size 2, FeedServer serves indexes 2 and 3 of the five: posts 3 and 4.
        f.initURL(link + "&per_page=2&page=2");
        f.loadData();
        waitForPages(2);
        assertEquals(List.of(3, 4), ids(f));
    }

    @Test
    public void interstitialIsRequestedAtStartAndAfterEachClose() throws Exception {
        start(feed(1, 1));
        // One loadAd call happens during start, and InterstitialAd logs one line per call.
        assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
        // Calls the stored listener as a closed ad would; a second load is expected.
        NewsAppTest.<AdListener>field(field(fragment, "mInterstitialAd"), "adListener").onAdClosed();
        assertEquals(2, ShadowLog.getLogsForTag("Ads").size());
    }
}
