/*
 * Builds a horizontally scrolling strip of app tiles. At construction it adds a scroll view
 * holding an empty horizontal row, then posts to the URL held in the url field. When the reply
 * arrives, it parses the reply as a JSON array and adds one AppBarApp tile per entry, with its
 * name, image and link. The url field must be set before addControls runs. The attribute
 * constructor sets it from the layout, while the one-argument constructor leaves it null.
 */
package com.zallavio.qiiwidb.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zallavio.qiiwidb.net.AsyncTaskCompleteListener;
import com.zallavio.qiiwidb.net.HttpPostTask;
import com.zallavio.qiiwidb.net.PostURL;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppBar extends RelativeLayout {

    /**
     * Namespace under which the app_bar_url layout attribute is read.
     */
    public static final String LOCAL_NS = "http://schemas.widget-lib.example/android";

    private String url;

    public AppBar(Context context) {
        super(context);
        addControls();
    }

    public AppBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read before addControls, because addControls starts the request at once using this
        // field.
        url = attrs.getAttributeValue(LOCAL_NS, "app_bar_url");
        addControls();
    }

    private void addControls() {

        setPadding(0, 10, 0, 10);
        setBackgroundColor(0x99000000);

        // Create a horizontal scrollview
        HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
        addView(scrollView);

        // Create an empty container linear layout for the apps
        final LinearLayout scrollViewContainer = new LinearLayout(getContext());
        scrollViewContainer.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(scrollViewContainer);

        // This local shadows the field, so the field is reached as this.url.
        PostURL url = new PostURL();
        url.Url = this.url;
        url.Params = new ArrayList<>();

        HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {

            @Override
            public void onTaskComplete(String result, String url) {
                try {
                    // A parse error or a missing key throws and ends the loop, so tiles added
                    // before the failing entry stay in the row.
                    JSONArray resultJson = new JSONArray(result);
                    for (int i = 0; i < resultJson.length(); i++) {
                        JSONObject thisApp = resultJson.getJSONObject(i);

                        // Create the view
                        AppBarApp app = new AppBarApp(getContext());
                        // Added before its values are set, so a tile whose entry lacks a key stays
                        // in the row, partly filled.
                        scrollViewContainer.addView(app);

                        // Set values
                        app.setAppName(thisApp.getString("name"));
                        app.setAppImageUrl(thisApp.getString("image"));
                        app.setAppUrl(thisApp.getString("url"));

                        // Initialize layout paramers
                        float scale = getResources().getDisplayMetrics().density;
                        // The tile gets LinearLayout params only once addView has run, so this
                        // cast depends on the order above; width is 100dp, e.g. 200 px at density
                        // 2.0.
                        LinearLayout.LayoutParams appLP = (LinearLayout.LayoutParams) app.getLayoutParams();
                        appLP.width = (int) (100 * scale);
                        app.setLayoutParams(appLP);
                    }
                } catch (Exception e) {
                    // Ignore any errors
                }
            }
        });
        fetchTask.execute(url);
    }
}
