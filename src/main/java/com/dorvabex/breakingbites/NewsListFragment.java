/*
 * Shows a paged feed of posts, fetched as JSON arrays over HTTP, in a vertical swipe pager, one
 * full-screen page per post. GETPOSTSTASK queues a Volley request for the current api_url, and the
 * response callback passes it to parseJsonArrayFeed. That method appends posts to postList, which
 * is the same list the ImagePagerAdapter reads. onPageSelected asks for the next page as the
 * reader moves forward, and pull-to-refresh clears everything and starts again from freshUrl. A
 * post from a notification can be queued with handleNotification so that it heads the next batch.
 */
package com.dorvabex.breakingbites;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.dorvabex.breakingbites.app.AppController;
import com.dorvabex.breakingbites.helper.DepthPageTransformer;
import com.dorvabex.breakingbites.picasa.model.Post;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListFragment extends Fragment{


    private static final String TAG = NewsListFragment.class.getSimpleName();
    private Context context;
    private static final String TAG_API_LINK = "link";
    /**
     * The URL the next GETPOSTSTASK will ask for; it is either freshUrl or freshUrl with a page
     * parameter added.
     */
    private String api_url="";
    /**
     * The base feed URL from the arguments; the page URLs and the refresh URL are built from it.
     */
    private String freshUrl="";

    /**
     * The adapter is given this list object itself, so every add or clear here is seen by the
     * pager once notifyDataSetChanged is called.
     */
    private List<Post> postList = new ArrayList<Post>();

    private ImagePagerAdapter mAdapter;
    private Menu mMenu;
    /**
     * When set, the next parsed response replaces the list instead of extending it; it is cleared
     * after one use.
     */
    public  boolean isFreshRequest = false;
    public  boolean isNotifyable = false;

    public Post notificationPost;

    private InterstitialAd mInterstitialAd;

    /**
     * Static, so it is shared by every instance of this fragment; it maps each pager position to
     * the page fragment the adapter last created for it.
     */
    public static HashMap<Integer,Fragment> mPageReferenceMap = new HashMap<Integer, Fragment>();

    private VerticalViewPager mVertVPager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The feed URL travels in the arguments Bundle and is read back in onCreate, which runs before
     * onCreateView.
     */
    public static NewsListFragment newInstance(String link) {
        NewsListFragment f = new NewsListFragment();
        Bundle args = new Bundle();
        args.putString(TAG_API_LINK, link);

        f.setArguments(args);
        return f;
    }



    /**
     * prevPos and currentPosition only change for non-zero positions; together they tell
     * onPageSelected whether the reader moved forward.
     */
    int prevPos = -1;
    int currentPosition = 0;


    //////////// LOTTIE PARAMETERS //////////////////////
    LottieAnimationView lottieAnimationView;
    ImageView loadingGif;
    LinearLayout vertPagerContainerll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.news_list_frag, container, false);


        lottieAnimationView = v.findViewById(R.id.lottieAnimationView);
        lottieAnimationView.loop(true);
        vertPagerContainerll = v.findViewById(R.id.container);

        // context is set in onCreate, which runs before this method, so the adapter gets a
        // non-null Activity.
        mAdapter = new ImagePagerAdapter(getChildFragmentManager(), context, postList);
        mVertVPager = v.findViewById(R.id.vertical_viewpager);
        mVertVPager.setAdapter(mAdapter);

        // A new ad is loaded now and again each time one is closed, so that one is usually ready
        // to show.
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        requestNewInterstitial();
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });

        // Keeps two pages on each side of the current one alive, so their entries stay in
        // mPageReferenceMap.
        mVertVPager.setOffscreenPageLimit(2);
        mVertVPager.setPageTransformer(true, new DepthPageTransformer());


        // Watching for page changes
        mVertVPager.setOnPageChangeListener(myOnPageChangeListener);

        mSwipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);


        // The refresh writes the emptied list through the preference manager, resets paging to the
        // first page and sets isFreshRequest. That way the response replaces the list even if
        // items were added while the request was pending.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                    postList.clear();
                    AppController.getInstance().getPrefManager().storePosts(postList);
                    mAdapter.notifyDataSetChanged();
                    isFreshRequest = true;


                api_url = freshUrl;
                Log.d(TAG, "api_url is +++++++++ " + api_url);

                // The unpaged freshUrl counts as page 1, so paging starts again at page 2.
                pagesLoadedAlready = 1;

                prevPos = -1;
                currentPosition = 0;
                new GETPOSTSTASK().execute();
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the URL is empty, and a request is then made to an empty URL.
        api_url = getArguments() != null ? getArguments().getString(TAG_API_LINK) : "";
        freshUrl=api_url;
        context = getActivity();
        setHasOptionsMenu(true);



    }
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()

                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public void onPause() {
        super.onPause();
    }



    VerticalViewPager.OnPageChangeListener myOnPageChangeListener = new VerticalViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The animation is hidden while a page is between positions and shown once it settles
            // on a page.
            if (positionOffset != 0) {
                lottieAnimationView.setVisibility(View.GONE);
            } else {
                lottieAnimationView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageSelected(int position) {

            int index = mVertVPager.getCurrentItem();

            // This may be null; shareCurrentNews and saveCurrentNews look the shown page up again,
            // since no page is selected for the first page, and check it first.
            currentFrag = mAdapter.getFragment(index);

            String currentLang =  AppController.getInstance().getPrefManager().getCurrentLanguage();
            // Throws if position is past the end of postList; the list must already hold the
            // selected post.
            Post p = postList.get(position);
            String truncatedTitle  = p.getName();
            // Titles shorter than 60 characters are kept whole, because Math.min limits the cut to
            // the title's length.
            truncatedTitle = truncatedTitle.substring(0, Math.min(truncatedTitle.length(), 60));  //First 60 characters are enough to identify the Article
            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentType(currentLang)
                    .putCustomAttribute("Article Name", truncatedTitle));

            // mMenu is set in onCreateOptionsMenu; if no page is selected before the menu exists,
            // this line gets null.
            MenuItem item = mMenu.findItem(R.id.action_tofirst);


            // Pull-to-refresh works only on the first page; on later pages a swipe down must move
            // the pager instead of starting a refresh.
            if (position == 0) {
                item.setIcon(R.drawable.ic_refresh);
                item.setVisible(false);
                mSwipeRefreshLayout.setEnabled(true);

            } else {
                item.setVisible(true);
                mSwipeRefreshLayout.setEnabled(false);
                prevPos = currentPosition;
                currentPosition = position;

                Log.d(TAG,"prevPos: "+prevPos+" currentPosition: "+currentPosition+" currentPosition - prevPos = "+(currentPosition - prevPos));
                // Load the next page when scrolling forward onto every 8th item
                if (position % 8 == 0 && position != 0  && currentPosition - prevPos > 0) {
                    // Page size is taken as 9 here. Integer division floors, so position 8 gives
                    // 8/9 = 0, which becomes 0 + 2 = page 2. Position 16 gives page 3, and
                    // position 24 gives page 4.
                    int pageNumber = position / 9 + 2;

                    // Pages already asked for are not asked for again. For example, coming back
                    // forward onto position 16 after page 3 was loaded gives 3 > 3, which is
                    // false.
                    if (pageNumber > pagesLoadedAlready) {
                        api_url  = freshUrl+ "&page=" + pageNumber;
                        new GETPOSTSTASK().execute();
                        pagesLoadedAlready = pageNumber;

                    }
                }
                item.setIcon(R.drawable.ic_scroll_to_top);
            }

        }
    };
    /**
     * Holds the page fragment last looked up; it can be null when that page has no live fragment.
     */
    ImageDetailFragment currentFrag;
    public  void shareCurrentNews(){
        // The fragment is looked up again here, because the stored one may be stale or null.
        currentFrag = mAdapter.getFragment(mVertVPager.getCurrentItem());
        if(currentFrag!=null){
            currentFrag.shareImage();
        }
    }

    public  void saveCurrentNews(){
        currentFrag = mAdapter.getFragment(mVertVPager.getCurrentItem());
        if(currentFrag!=null){
            currentFrag.saveImage();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);


        // Kept so that onPageSelected can switch the scroll-to-top item between hidden and
        // visible.
        mMenu = menu;



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_tofirst:
                // Jumping to position 0 calls onPageSelected(0), which hides this item and turns
                // refresh back on.
                mVertVPager.setCurrentItem(0);
                return true;


        }

        return false;
    }


    /**
     * This only records the post. It is put at the head of the list by the next
     * parseJsonArrayFeed, so call it before loadData.
     */
    public  void handleNotification(Post newsPost,Boolean isNotificationArticle){
         isNotifyable = isNotificationArticle;
         notificationPost = newsPost;
    }
    /**
     * Only api_url changes; freshUrl, which paging and refresh build on, keeps the URL from the
     * arguments.
     */
    public void initURL(String url){
        api_url = url;
    }

    /**
     * Uses whatever api_url holds now; the result arrives later through the Volley callback.
     */
    public void loadData(){
        new GETPOSTSTASK().execute();
    }

    /**
     * Set to the feed index of the notification post when the current item matches it, and to -1
     * otherwise; an item is added only while it is -1.
     */
    int itemAtIndex;
    private void parseJsonArrayFeed(JSONArray feedArray) {
        try {
            int notificationId = -1;
            // The list is cleared again even after onRefresh has cleared it, because posts could
            // have arrived in between.
            if (isFreshRequest) {
                postList.clear();
                isFreshRequest = false;
            }


            // The notification post goes first, and its id is used to leave out its copy from the
            // feed. For example, a post with id 42 from a notification, then a feed holding ids
            // 40, 42 and 44, gives the list 42, 40, 44.
            if (isNotifyable){
                postList.add(notificationPost);
                notificationId = notificationPost.getId();
                isNotifyable = false;
            }

            for (int i = 0; i < feedArray.length(); i++) {
                JSONObject feedObj = (JSONObject) feedArray.get(i);


                // The whole item is built even when it will be skipped, so a missing field in the
                // duplicate still throws.
                Post item = new Post();
                // Skip the article that was already added from the notification
                if(notificationId == feedObj.getInt("id")){
                    itemAtIndex = i;

                }
                else {
                    itemAtIndex = -1;
                }

                item.setId(feedObj.getInt("id"));
                item.setName(feedObj.getJSONObject("title").getString("rendered"));

                // Image might be null sometimes
                String image = feedObj.isNull("featured_image_big_url") ? null : feedObj
                        .getString("featured_image_big_url");
                item.setImge(image);
                SimpleDateFormat formatter = null;
                try {
                    // Parsing only checks the string. The raw string is stored only if parsing
                    // succeeds, and text after the seconds field is still accepted.
                    formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    formatter.parse(feedObj.getString("date"));
                    item.setTimeStamp(feedObj.getString("date"));
                } catch (ParseException e)  {
                }


                // These getJSONObject and getString calls throw JSONException if a key is missing;
                // that ends the loop, but posts added before it stay in the list.
                item.setDescription(feedObj.getJSONObject("excerpt").getString("rendered"));
                item.setDescriptionLarge(feedObj.getJSONObject("content").getString("rendered"));
                String url = feedObj.getJSONObject("cmb2").getJSONObject("newsbites_metabox").getString("newsbites_source_url");

                item.setUrl(url);

                String sourceName = feedObj.getJSONObject("cmb2").getJSONObject("newsbites_metabox").getString("newsbites_display_name");
                String catName = feedObj.getJSONObject("cmb2").getJSONObject("newsbites_metabox").getString("newsbites_type");

                item.setSourceNme(sourceName);
                item.setCategory(catName);
                if (itemAtIndex == -1)
                    postList.add(item);
                // The pager is refreshed after each item, not once after the loop.
                mAdapter.notifyDataSetChanged();

            }

        } catch (JSONException e) {
            // On an error the loop stops early, and the items added so far stay visible.
            e.printStackTrace();
        }
    }


    /**
     * The request itself runs on Volley's queue; this task only builds and queues it, and parsing
     * happens in the listener callbacks.
     */
    class GETPOSTSTASK extends AsyncTask<String, Void, JSONArray> {
        ProgressDialog progressDialog ;
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected JSONArray doInBackground(String... strings) {

            // The URL is read when the task runs, so a change to api_url before execute takes
            // effect.
            Log.d(TAG,"GETPOSTSTASK --  the url is "+api_url);
            // Creating volley request obj
            JsonArrayRequest jsonReq = new JsonArrayRequest(Request.Method.GET,
                    api_url, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    try {
                        if (response != null) {
                            // An empty array is not parsed, so an isFreshRequest set by a refresh
                            // stays set until a non-empty response comes.
                            if (response.length() == 0)
                                Log.d(TAG, "No Response From Server " + response.length());
                            else
                                parseJsonArrayFeed(response);
                            // The refresh spinner stops whether or not the response held posts.
                            mSwipeRefreshLayout.setRefreshing(false);
                            if (progressDialog != null)
                                progressDialog.dismiss();
                        }
                    } catch (JsonParseException es) {
                        es.printStackTrace();
                    }


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The check reads api_url as it is now, not the URL of the failed request. For
                    // example, if page 3 failed and api_url still ends in page=3, the counter goes
                    // back to 2, so moving forward onto position 16 asks for page 3 again.
                    VolleyLog.d(TAG, "Error: " + error.getMessage());
                    mSwipeRefreshLayout.setRefreshing(false);
                    // A page that failed is asked for again when its trigger position is reached.
                    if (api_url.equals(freshUrl + "&page=" + pagesLoadedAlready))
                        pagesLoadedAlready--;
                }
            })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // The Content-Type header is sent even though this GET has no body.
                    headers.put("Content-Type","application/json");
                    return headers;
                }

                @Override
                protected  Response<JSONArray> parseNetworkResponse(NetworkResponse response){
                    Response<JSONArray> responseObj;
                    try {
                        // The body is decoded with the charset named in the response headers, or
                        // UTF-8 if none is given. Both decode errors and JSON errors become
                        // ParseError and reach the error listener.
                        String jsonString =new String(response.data,HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        responseObj = Response.success( new JSONArray(jsonString),HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        responseObj = Response.error(new ParseError(e));
                    }
                    catch(JSONException je){
                        responseObj = Response.error(new ParseError(je));
                    }
                    return responseObj;
                }
            };
            // Caching is off, so every refresh and page request goes to the network.
            jsonReq.setShouldCache(false);
            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsonReq);
            // The real data comes later through onResponse, and this empty array is not used.
            return new JSONArray();


        }
    }

    /**
     * The highest page number asked for so far; page 1 is the unpaged freshUrl.
     */
    int pagesLoadedAlready = 1;

    /**
     * A state-saving pager adapter that creates a detail fragment for each post and records it by
     * position in the shared static map.
     */
    public static class ImagePagerAdapter extends FragmentStatePagerAdapter {
        protected Context mContext;
        protected FragmentManager mFragmentManager;
        private List<Post> postsList = new ArrayList<>();

        public ImagePagerAdapter(FragmentManager fm, Context context,List<Post> postLists) {
            super(fm);

            mContext = context;
            mFragmentManager = fm;
            // The list is kept by reference, so it always has the same size and order as the
            // fragment's postList.
            this.postsList = postLists;
        }

        @Override
        public int getCount() {

            // Changing this count means notifyDataSetChanged must be called before the pager shows
            // the new size.
            return postsList.size();

        }

        @Override
        public Fragment getItem(int position) {
            String name = postsList.get(position).getName();
            String category = postsList.get(position).getCategory();
            String image = postsList.get(position).getImge();
            String description = postsList.get(position).getDescription();
            String descriptionLarge = postsList.get(position).getDescriptionLarge();
            String url = postsList.get(position).getUrl();
            String sourceName = postsList.get(position).getSourceNme();
            String timestamp = postsList.get(position).getTimeStamp();

            // Each page gets its own copy of the post's fields as arguments, not the Post object.
            Fragment f =  ImageDetailFragment.newInstance(position, name,category, image, url, description,descriptionLarge,timestamp,sourceName);
            mPageReferenceMap.put(position,f);
            return f;
        }

        public ImageDetailFragment getFragment(int key) {
            // Returns null for positions whose fragment has not been created or has been
            // destroyed.
            return (ImageDetailFragment) mPageReferenceMap.get(key);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Drops the entry so that getFragment does not return a fragment that has been torn
            // down.
            mPageReferenceMap.remove(position);
        }



    }

}
