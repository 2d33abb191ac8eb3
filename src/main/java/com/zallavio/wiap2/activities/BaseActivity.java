/*
 * Base for the app's activities. It opens a Flurry session on each start and ends it on stop,
 * refreshes the action-bar notice badge on resume, and passes permission results to the ad
 * library. Subclasses that override these must call super.
 */
package com.zallavio.wiap2.activities;

import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.bellemex.AdSpace;

public class BaseActivity extends ActionBarActivity {

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, WordsInAPic2.FLURRY_ID);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset the notice count label
        TextView noticeCount = (TextView)findViewById(R.id.actionBar_noticeCount);
        // Null when the current layout has no badge view.
        if(noticeCount != null) {
            // The cast requires the application class to be WordsInAPic2.
            noticeCount.setVisibility(((WordsInAPic2)getApplicationContext()).storeNoticeActive() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AdSpace.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
