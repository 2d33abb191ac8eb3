/*
 * Shows a paged leaderboard, either global or limited to the user's Facebook friends, and lets the
 * user switch between the two with two tab buttons. onCreate picks the starting tab from the
 * "show_friends" extra. Each tab button clears the shared users list and reloads it; the friends
 * path first ensures a Facebook login and a list of friend ids before calling loadToplist.
 * loadToplist posts a request for 10 rows, using the current list length as the offset.
 * handleToplistResults appends the parsed rows and sets endReached when a page comes back short,
 * and scrolling near the bottom asks for the next page. refreshListView re-marks the last row and
 * notifies the adapter on the UI thread.
 */
package com.zallavio.wiap2.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.adapters.ToplistAdapter;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.controls.ButtonPressTouchListener;
import com.zallavio.wiap2.models.ToplistUser;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ToplistActivity extends BaseActivity {

    /**
     * Created once in setupListView over the same users list, so any change to users must be
     * followed by refreshListView to show up.
     */
    private ToplistAdapter toplistAdapter;
    /**
     * Rows in display order; its size is the offset sent with the next page request, so clearing
     * it restarts paging from 0.
     */
    private ArrayList<ToplistUser> users;
    /**
     * True for the global list, false for friends; it selects the endpoint and whether friend ids
     * are sent, and late responses are checked against it.
     */
    private boolean toplistTypeGlobal;
    /**
     * Set when a page returns fewer than 10 rows; it blocks loadToplist until a tab button resets
     * it.
     */
    private boolean endReached;
    /**
     * Facebook friend ids, fetched at most once per activity and reused on later friends
     * selections; null means no request has been started yet.
     */
    private ArrayList<String> facebookFriends;
    /**
     * Set by the scroll listener before it asks for a page and cleared when the response arrives,
     * so scroll events do not stack up requests.
     */
    private boolean loadingUsers;
    private boolean showFriends;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.toplist_view);

        WordsInAPic2 wiap2 = (WordsInAPic2) getApplicationContext();
        wiap2.setupActionBar(this, R.layout.action_bar_only_back, true, this.getString(R.string.TOPLIST_TITLE));

        // The global list is the default; a true "show_friends" extra starts on the friends tab
        // instead.
        toplistTypeGlobal = true;
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("show_friends"))
        {
            showFriends = extras.getBoolean("show_friends", false);
            toplistTypeGlobal = !showFriends;
        }

        Typeface titanOne = Typeface.createFromAsset(this.getAssets(), "fonts/TitanOne-Regular.ttf");
        final Button globalButton = (Button) this.findViewById(R.id.toplist_globalButton);
        final Button friendsButton = (Button) this.findViewById(R.id.toplist_friendsButton);

        globalButton.setOnTouchListener(new ButtonPressTouchListener());
        friendsButton.setOnTouchListener(new ButtonPressTouchListener());

        globalButton.setTypeface(titanOne);
        // The global tab swaps both tab backgrounds, resets paging and empties the visible list
        // before the first page of the new list arrives.
        globalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WordsInAPic2) getApplicationContext()).playButtonClick();
                globalButton.setBackgroundResource(R.drawable.global_button_on);
                friendsButton.setBackgroundResource(R.drawable.friends_button_off);
                globalButton.getBackground().clearColorFilter();
                globalButton.invalidate();
                friendsButton.getBackground().clearColorFilter();
                friendsButton.invalidate();
                toplistTypeGlobal = true;
                endReached = false;
                users.clear();
                refreshListView();
                loadToplist();
            }
        });

        friendsButton.setTypeface(titanOne);
        // Same reset as the global tab, but it goes through loadFacebookFriends so the friend ids
        // exist before the friends list is requested.
        friendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WordsInAPic2) getApplicationContext()).playButtonClick();
                friendsButton.setBackgroundResource(R.drawable.friends_button_on);
                globalButton.setBackgroundResource(R.drawable.global_button_off);
                globalButton.getBackground().clearColorFilter();
                globalButton.invalidate();
                friendsButton.getBackground().clearColorFilter();
                friendsButton.invalidate();
                toplistTypeGlobal = false;
                endReached = false;
                users.clear();
                refreshListView();
                loadFacebookFriends();
            }
        });

        // The list must exist before setupListView, because the adapter is built over this same
        // instance.
        users = new ArrayList<ToplistUser>();
        this.setupListView();

        if(toplistTypeGlobal)
            loadToplist();
        else {
            // Starting on friends sets the tab backgrounds by hand, since no click has happened to
            // do it.
            friendsButton.setBackgroundResource(R.drawable.friends_button_on);
            globalButton.setBackgroundResource(R.drawable.global_button_off);
            loadFacebookFriends();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Facebook app-event activation here is paired with deactivation in onPause.
        AppEventsLogger.activateApp(this);
        ((WordsInAPic2) getApplicationContext()).sendScreen("Toplist");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    private void setupListView()
    {
        final ListView listView = (ListView)this.findViewById(R.id.toplist_listView);
        // The adapter and listeners are attached only on the first call; later calls just refresh.
        if(toplistAdapter == null) {
            toplistAdapter = new ToplistAdapter(this, R.layout.toplist_user_view, users);
            listView.setAdapter(toplistAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    ToplistUser user = users.get(position);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    // Loads the next page when the last visible row is within two of the end. For
                    // example, with 10 rows the threshold is 8, so showing index 8 or 9 requests
                    // rows from offset 10.
                    if(absListView.getLastVisiblePosition() >= toplistAdapter.getCount() - 2 && !endReached && !loadingUsers)
                    {
                        loadingUsers = true;
                        loadToplist();
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        }
        this.refreshListView();
    }

    private void refreshListView()
    {
        // Only the final row gets IsLast true; the whole list is re-marked because each appended
        // page moves the last row.
        for(int i = 0; i < users.size(); i++) {
            if(i == users.size() - 1)
                users.get(i).IsLast = true;
            else
                users.get(i).IsLast = false;
        }

        // Posting through runOnUiThread lets callers on any thread refresh; on the UI thread it
        // runs at once.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toplistAdapter.notifyDataSetChanged();
            }
        });
    }

    private void loadFacebookFriends()
    {
        // Without a Facebook token the user is sent to log in, and this method is retried on the
        // UI thread only if login succeeds.
        if(com.facebook.AccessToken.getCurrentAccessToken() != null){
            if(facebookFriends == null)
            {
                // The list is assigned before the request is sent, so a second call takes the
                // cached branch instead of starting another request.
                facebookFriends = new ArrayList<String>();
                Bundle params = new Bundle();

                GraphRequest friendsRequest = new GraphRequest(com.facebook.AccessToken.getCurrentAccessToken() , "/me/friends", params, null, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        try {
                            // On an error response, or if parsing throws (the exception is
                            // swallowed), the friends list stays empty or partly filled.
                            if (response != null && response.getError() == null) {
                                JSONArray friends = response.getJSONObject().getJSONArray("data");
                                for (int i = 0; i < friends.length(); i++)
                                    facebookFriends.add(friends.getJSONObject(i).getString("id"));
                            }
                        } catch (Exception e) {
                        } finally {
                            // The finally block always loads the toplist after the request, on the
                            // UI thread, whatever the parse outcome.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadToplist();
                                }
                            });
                        }
                    }
                });
                friendsRequest.executeAsync();
            } else {
                // Friend ids are already cached, so the friends list is requested directly.
                loadToplist();
            }

        } else {
            WordsInAPic2 wiap2 = (WordsInAPic2) getApplicationContext();
            wiap2.loginFacebook(this, new WordsInAPic2.FacebookConnectCallback() {
                @Override
                public void loginCompleted(boolean wasSuccess) {
                    if(wasSuccess)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadFacebookFriends();
                            }
                        });
                    }
                }
            });
        }
    }

    private void loadToplist()
    {
        // Once a short page has ended the list, further calls send nothing.
        if(!endReached)
        {
            String url = "get-toplist.php";
            if(!toplistTypeGlobal)
                url = "get-friend-toplist.php";

            Dictionary<String, String> params = new Hashtable<String, String>();
            // "c" is the page size, matching the less-than-10 test in handleToplistResults; "o" is
            // the offset, e.g. 20 after two full pages.
            params.put("c", "10");
            params.put("o", users.size() + "");
            if(!toplistTypeGlobal)
                params.put("f", new JSONArray(facebookFriends).toString());
            // The tab and offset are captured at request time, for the callback to compare with
            // the state when the response arrives.
            final boolean global = toplistTypeGlobal;
            final int offset = users.size();

            WordsInAPic2.doPostRequestToEndpoint(url, params, new WordsInAPic2.PostRequestCallback() {
                @Override
                public void requestCompleted(String results) {
                    // A page asked for before a tab switch, or for rows the list no longer ends
                    // at, is dropped.
                    if(global == toplistTypeGlobal && offset == users.size())
                        handleToplistResults(results);
                    // Cleared even when the page is dropped, so a later scroll can request again.
                    loadingUsers = false;
                }
            });
        }
    }

    private void handleToplistResults(String results)
    {
        // A null result, an "error" key or any parse exception each leads to the same failure
        // dialog.
        if(results != null)
        {
            try {
                JSONObject jsonResults = new JSONObject(results);
                if(!jsonResults.has("error"))
                {
                    JSONArray usersArr = jsonResults.getJSONArray("data");
                    // A short page ends paging: 7 rows sets endReached, while exactly 10 allows
                    // one more request, which may return 0 rows and set it then.
                    endReached = usersArr.length() < 10;

                    for(int i = 0; i < usersArr.length(); i++)
                    {
                        JSONObject user = usersArr.getJSONObject(i);
                        ToplistUser toplistUser = new ToplistUser();
                        // getLong, getInt and getString throw on a missing field and jump to the
                        // failure dialog, leaving rows already added in users; completes falls
                        // back to 0 through optInt.
                        toplistUser.Id = user.getLong("id");
                        toplistUser.Position = user.getInt("position");
                        toplistUser.Username = user.getString("username");
                        toplistUser.Completes = user.optInt("completes");
                        toplistUser.Trend = user.getString("trend");
                        toplistUser.RewardImageUrl = user.getString("image_url");
                        users.add(toplistUser);
                    }

                    this.refreshListView();
                } else {
                    // The dialog's OK button only dismisses it; the list keeps whatever rows it
                    // already had.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.TOPLIST_LOAD_FAILED_TITLE)
                            .setMessage(R.string.TOPLIST_LOAD_FAILED_TEXT)
                            .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            } catch (Exception e) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.TOPLIST_LOAD_FAILED_TITLE)
                        .setMessage(R.string.TOPLIST_LOAD_FAILED_TEXT)
                        .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.TOPLIST_LOAD_FAILED_TITLE)
                    .setMessage(R.string.TOPLIST_LOAD_FAILED_TEXT)
                    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }
}
