/*
 * Shows an invite dialog whose titles and two buttons use a font loaded from assets. The invite
 * button calls WordsInAPic2.InviteFriends and then relabels the dismiss button as close. Dismiss
 * and back both finish the screen with a top-to-bottom exit animation. Session tracking and the
 * notice badge come from BaseActivity.
 */
package com.zallavio.wiap2.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;

public class AppInviteDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_invite_dialog_view);

        // Set up the fonts
        Typeface titanOne = Typeface.createFromAsset(this.getAssets(), "fonts/TitanOne-Regular.ttf");
        ((TextView)findViewById(R.id.appInvite_title1)).setTypeface(titanOne);
        ((TextView)findViewById(R.id.appInvite_title2)).setTypeface(titanOne);
        ((TextView)findViewById(R.id.appInvite_inviteButton)).setTypeface(titanOne);
        ((TextView)findViewById(R.id.appInvite_noThanks)).setTypeface(titanOne);

        // Set up the close button
        findViewById(R.id.appInvite_noThanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        // Set up the invite button
        findViewById(R.id.appInvite_inviteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WordsInAPic2.InviteFriends(AppInviteDialogActivity.this);
                ((TextView)findViewById(R.id.appInvite_noThanks)).setText(R.string.COMMON_CLOSE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void closeActivity() {
        finish();
        // Called right after finish so the exit uses this animation instead of the default.
        overridePendingTransition(R.anim.anim_top_to_bottom, R.anim.anim_top_to_bottom);
    }

    @Override
    public void onBackPressed() {
        // Routed through closeActivity so that back uses the same exit animation as the dismiss
        // button.
        closeActivity();
    }
}
