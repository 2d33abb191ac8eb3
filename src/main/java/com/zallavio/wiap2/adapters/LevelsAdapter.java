/*
 * Supplies the rows of a level list: one shared header titled LEVELS_TITLE, then level cells in
 * one of two layouts. The current level (unlocked and not completed) has its own layout, and
 * locked or completed levels share another. getView caches row views in the cells map, inflates on
 * a miss, and rebinds background, ribbon, reward image, lock, blur and texts on every call. Level
 * and reward images load through the application's image fetcher.
 */
package com.zallavio.wiap2.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.ImageFetcher;
import com.zallavio.qiiwidb.ZallavioInstallation;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.controls.SquareImage;
import com.zallavio.wiap2.models.Level;

import java.util.HashMap;
import java.util.List;

public class LevelsAdapter extends ArrayAdapter <Level> {

    private Context context;
    private int resource;
    /**
     * Row views by cellKey; cleared in full once it holds more than 40, and used instead of
     * convertView.
     */
    private HashMap<String, RelativeLayout> cells =  new HashMap<String, RelativeLayout>() ;
    private final ImageFetcher mImageFetcher;

    private Typeface fontTitanOne;

    public LevelsAdapter(Context context, int resource, List<Level> levels) {
        super(context, resource, levels);
        this.resource = resource;
        this.context = context;

        this.mImageFetcher = ((WordsInAPic2)context.getApplicationContext()).getImageFetcher(200);

        this.fontTitanOne = Typeface.createFromAsset(context.getAssets(),"fonts/TitanOne-Regular.ttf");
    }

    @Override
    public int getViewTypeCount() {
        // Three codes: 0 for the header, 1 for the current level, 2 for any other level, matching
        // the three layouts inflated in getView.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Level l = getItem(position);
        return l.IsHeader ? 0 : ((l.Unlocked && !l.UserCompleted) ? 1 : 2);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RelativeLayout levelView;

        final WordsInAPic2 wiap2 = (WordsInAPic2) this.context.getApplicationContext();

        Level l = getItem(position);

        String cellKey = "";

        if(l.IsHeader) {
            cellKey = "HEADER_CELL";
        }
        else {
            // The current flag is appended after the IsLast digit, so level 12 at position 4, not
            // last and current, gives LEVEL_CELL_4_12_01. When a level becomes or stops being
            // current its key changes and the matching layout is inflated.
            cellKey = "LEVEL_CELL_" + position + "_" + l.Id + "_" + (l.IsLast ? "1" : "0") + ((l.Unlocked && !l.UserCompleted) ? "1" : "0");
        }

        if (cells.size() > 40) {
            cells.clear();
        }
        if (cells.get(cellKey) == null) {
            levelView = new RelativeLayout(this.getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(inflater);

            if(l.IsHeader) {
                vi.inflate(R.layout.list_view_section_header_view, levelView, true);
            }
            else if(l.Unlocked && !l.UserCompleted) {
                vi.inflate(R.layout.level_item_view_current, levelView, true);
            }
            else{
                vi.inflate(R.layout.level_item_view, levelView, true);
            }

            cells.put(cellKey, levelView);
        }
        else
        {
            levelView = cells.get(cellKey);
        }

        if(l.IsHeader) {
            TextView listViewSectionHeaderTitle = (TextView) levelView.findViewById(R.id.listViewSectionHeader_title);
            listViewSectionHeaderTitle.setTypeface(this.fontTitanOne);

            listViewSectionHeaderTitle.setText(wiap2.getString(R.string.LEVELS_TITLE));
        }
        else {
            SquareImage levelImageView = (SquareImage)levelView.findViewById(R.id.level_levelImage);

            // The current-level layout only needs its image unblurred; all the other decoration
            // below applies to the common layout.
            if (l.Unlocked && !l.UserCompleted) {
                levelImageView.blurred = false;
            } else {
                if (l.IsLast) {
                    // Backgrounds alternate by position parity, with separate drawables for the
                    // last row: position 6 gets list_item_bg, position 7 list_item_bg_alt.
                    levelView.findViewById(R.id.level_container).setBackgroundResource(((position % 2) == 0) ? R.drawable.list_item_bg_last : R.drawable.list_item_bg_last_alt);
                } else {
                    levelView.findViewById(R.id.level_container).setBackgroundResource(((position % 2) == 0) ? R.drawable.list_item_bg : R.drawable.list_item_bg_alt);
                }

                // The reward image is hidden first and shown again only for a completed level with
                // a non-empty reward URL.
                levelView.findViewById(R.id.level_rewardImage).setVisibility(View.GONE);

                if (l.UserCompleted) {
                    if (l.RewardImageUrl != null && !l.RewardImageUrl.isEmpty())
                    {
                        levelView.findViewById(R.id.level_rewardImage).setVisibility(View.VISIBLE);
                        this.mImageFetcher.loadImage(l.RewardImageUrl, (SquareImage)levelView.findViewById(R.id.level_rewardImage));
                    }

                    levelView.findViewById(R.id.level_ribbon).setVisibility(View.VISIBLE);

                    levelImageView.blurred = false;
                } else {
                    levelView.findViewById(R.id.level_ribbon).setVisibility(View.GONE);
                }
                // Locked, uncompleted levels are blurred and show the lock only if they can be
                // purchased; every other level hides the lock.
                if (!l.Unlocked && !l.UserCompleted) {
                    if(l.CanPurchase) {
                        levelView.findViewById(R.id.level_lock).setVisibility(View.VISIBLE);
                    }
                    else {
                        levelView.findViewById(R.id.level_lock).setVisibility(View.GONE);
                    }
                    levelImageView.blurred = true;
                }
                else {
                    levelView.findViewById(R.id.level_lock).setVisibility(View.GONE);
                }
            }

            TextView levelName = (TextView) levelView.findViewById(R.id.level_levelName);
            levelName.setTypeface(this.fontTitanOne);

            // LEVEL_NAME and LEVEL_LETTER_COUNT are format strings filled with the level number
            // and the letter count.
            levelName.setText(wiap2.getString(R.string.LEVEL_NAME, l.Number));

            TextView levelLetters = (TextView) levelView.findViewById(R.id.level_levelLetters);

            levelLetters.setText(wiap2.getString(R.string.LEVEL_LETTER_COUNT, l.Letters));

            // The level image is loaded only when a current installation with a non-null id
            // exists; otherwise the image view is left as it is.
            if (ZallavioInstallation.getCurrentInstallation() != null && ZallavioInstallation.getCurrentInstallation().getInstallationId() != null) {
                this.mImageFetcher.loadImage(l.ImageUrl, levelImageView);
            }
        }

        return levelView;
    }

}
