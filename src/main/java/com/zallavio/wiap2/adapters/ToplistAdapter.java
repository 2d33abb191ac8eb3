/*
 * Supplies the rows of a ranking list, where each user row shows rank and username, the
 * completed-level count, an avatar, a trend arrow and a reward image. Only one layout is used, so
 * view types are not overridden. getView caches row views in the cells map keyed by position, user
 * id and IsLast. It inflates a view on a miss and rebinds every field on each call.
 */
package com.zallavio.wiap2.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.ImageFetcher;
import com.zallavio.qiiwidb.ZallavioInstallation;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.controls.SquareImage;
import com.zallavio.wiap2.models.ToplistUser;

import java.util.HashMap;
import java.util.List;

public class ToplistAdapter extends ArrayAdapter <ToplistUser> {

    private Context context;
    private int resource;
    /**
     * Row views by cellKey, cleared in full once more than 40 are held; convertView is not used.
     */
    private HashMap<String, RelativeLayout> cells =  new HashMap<String, RelativeLayout>() ;
    /**
     * One fetcher, requested with 200 from the application, loads both avatars and reward images.
     */
    private final ImageFetcher mProfileImageFetcher;

    private Typeface fontTitanOne;

    public ToplistAdapter(Context context, int resource, List<ToplistUser> toplistUsers) {
        super(context, resource, toplistUsers);
        this.resource = resource;
        this.context = context;

        this.mProfileImageFetcher = ((WordsInAPic2)context.getApplicationContext()).getImageFetcher(200);

        this.fontTitanOne = Typeface.createFromAsset(context.getAssets(),"fonts/TitanOne-Regular.ttf");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RelativeLayout toplistUserView;

        ToplistUser u = getItem(position);

        String cellKey = "";

        // User 42 at position 0 that is not last gives TOPLIST_CELL_0_42_0, so each position gets
        // its own cached view.
        cellKey = "TOPLIST_CELL_" + position + "_" + u.Id + "_" + (u.IsLast ? "1" : "0");

        if (cells.size() > 40) {
            cells.clear();
        }
        if (cells.get(cellKey) == null) {
            toplistUserView = new RelativeLayout(this.getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(inflater);

            vi.inflate(R.layout.toplist_user_view, toplistUserView, true);


            cells.put(cellKey, toplistUserView);
        }
        else
        {
            toplistUserView = cells.get(cellKey);
        }

        // Even positions get an opaque background colour and odd positions full transparency,
        // giving alternating stripes down the list.
        if((position % 2) == 0) {
            toplistUserView.findViewById(R.id.toplistUser_container).setBackgroundColor(0xFFC9E5FC);
        }
        else {
            toplistUserView.findViewById(R.id.toplistUser_container).setBackgroundColor(0x00000000);
        }

        TextView completedLevelsLabel = (TextView) toplistUserView.findViewById(R.id.toplistUser_completedLevelsLabel);

        TextView completedLevels = (TextView) toplistUserView.findViewById(R.id.toplistUser_completedLevels);
        // Concatenating with an empty string turns Completes into a String before it is set on the
        // label.
        completedLevels.setText("" + u.Completes);

        completedLevelsLabel.setTypeface(this.fontTitanOne);
        completedLevels.setTypeface(this.fontTitanOne);

        TextView username = (TextView) toplistUserView.findViewById(R.id.toplistUser_username);
        username.setTypeface(this.fontTitanOne);
        // Rank comes first, so position 3 shows as "3. " followed by the username.
        username.setText(u.Position + ". " + u.Username);

        SquareImage profileImageView = (SquareImage)toplistUserView.findViewById(R.id.toplistUser_profileImage);
        if (ZallavioInstallation.getCurrentInstallation() != null && ZallavioInstallation.getCurrentInstallation().getInstallationId() != null) {
            // Avatars are fetched from API_HOST avatar.php by user id, only when a current
            // installation with a non-null id exists.
            this.mProfileImageFetcher.loadImage(WordsInAPic2.API_HOST + "avatar.php?u=" + u.Id, profileImageView);
        }

        // Both arrows are hidden first so a reused view shows at most one; a Trend of UP or DOWN
        // reveals the matching arrow, and any other value shows neither.
        toplistUserView.findViewById(R.id.toplistUser_arrowUp).setVisibility(View.GONE);
        toplistUserView.findViewById(R.id.toplistUser_arrowDown).setVisibility(View.GONE);

        if(u.Trend.equals("UP")) {
            toplistUserView.findViewById(R.id.toplistUser_arrowUp).setVisibility(View.VISIBLE);
        }
        else if(u.Trend.equals("DOWN")) {
            toplistUserView.findViewById(R.id.toplistUser_arrowDown).setVisibility(View.VISIBLE);
        }

        ImageView rewardImage = (ImageView) toplistUserView.findViewById(R.id.toplistUser_rewardImage);
        // The reward image is requested on every bind, without the installation check used for the
        // avatar.
        this.mProfileImageFetcher.loadImage(u.RewardImageUrl, rewardImage);

        return toplistUserView;
    }

}
