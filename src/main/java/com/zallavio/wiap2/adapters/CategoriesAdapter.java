/*
 * Builds the rows of a category list: one shared section header, then category cells. Each cell
 * shows a lock, key, ribbon, name sign and progress bar, chosen by whether the category is
 * unlocked and how many of its levels the user has completed. getView keys each row view by
 * position and item state in the cells map, inflates a new one on a miss, then rebinds every part
 * on each call so a cached view drops its earlier look. Images come from the application's image
 * fetcher, and an ongoing category whose animation has not been seen reports its position to the
 * hosting CategoriesActivity.
 */
package com.zallavio.wiap2.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.ImageFetcher;
import com.zallavio.qiiwidb.ZallavioInstallation;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.activities.CategoriesActivity;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.controls.SquareImage;
import com.zallavio.wiap2.models.Category;

import java.util.HashMap;
import java.util.List;

public class CategoriesAdapter extends ArrayAdapter <Category> {

    private Context context;
    private int resource;
    /**
     * Row views cached by cellKey; this map, not the convertView passed to getView, is where
     * reused rows come from, and it is emptied completely once it holds more than 40 entries.
     */
    private HashMap<String, RelativeLayout> cells =  new HashMap<String, RelativeLayout>() ;

    /**
     * Loaded from the app's assets once per adapter and applied to the header title, ribbon title
     * and status label on each bind.
     */
    private Typeface fontTitanOne;

    /**
     * Fetcher taken from the application, requested with 300; it loads both the category image and
     * the reward image.
     */
    private final ImageFetcher mImageFetcher;

    public CategoriesAdapter(Context context, int resource, List<Category> categories) {
        super(context, resource, categories);
        this.resource = resource;
        this.context = context;

        // The application context must be a WordsInAPic2, otherwise this cast throws
        // ClassCastException.
        this.mImageFetcher = ((WordsInAPic2)context.getApplicationContext()).getImageFetcher(300);

        fontTitanOne = Typeface.createFromAsset(context.getAssets(),"fonts/TitanOne-Regular.ttf");
    }

    /**
     * Two layouts exist, the header and the category cell, matching codes 0 and 1 from
     * getItemViewType.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Category c = getItem(position);
        return c.IsHeader ? 0 : 1;
    }

    /**
     * Returns a cached or newly inflated RelativeLayout for the item, then rebinds it fully;
     * convertView is ignored.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RelativeLayout categoryView;

        final WordsInAPic2 wiap2 = (WordsInAPic2) this.context.getApplicationContext();

        Category c = getItem(position);

        String cellKey = "";

        if(c.IsHeader) {
            cellKey = "HEADER_CELL";
        }
        else {
            // Position, Id and the IsLast flag all go into the key, so category 7 at position 3
            // that is not last gives CATEGORY_CELL_3_7_0. The same category at another position or
            // with IsLast changed gets its own view, while every header shares the single
            // HEADER_CELL view.
            cellKey = "CATEGORY_CELL_" + position + "_" + c.Id + "_" + (c.IsLast ? "1" : "0");
        }

        // The clear runs before lookup and insert, so the map peaks at 41 entries: at 40 a miss
        // adds the 41st, and the next call sees 41, clears everything and starts over.
        if (cells.size() > 40) {
            cells.clear();
        }
        if (cells.get(cellKey) == null) {
            // The layout is inflated into a fresh RelativeLayout wrapper with attachToRoot true,
            // so the wrapper is what gets cached and returned.
            categoryView = new RelativeLayout(this.getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(inflater);

            if(c.IsHeader) {
                vi.inflate(R.layout.list_view_section_header_view, categoryView, true);
            }
            else {
                vi.inflate(R.layout.category_item_view, categoryView, true);
            }

            cells.put(cellKey, categoryView);
        }
        else
        {
            categoryView = cells.get(cellKey);
        }

        if(c.IsHeader) {
            TextView listViewSectionHeaderTitle = (TextView) categoryView.findViewById(R.id.listViewSectionHeader_title);
            listViewSectionHeaderTitle.setTypeface(fontTitanOne);

            listViewSectionHeaderTitle.setText(wiap2.getString(R.string.CATEGORIES_TITLE));
        }
        else {
            SquareImage categoryImageview = (SquareImage)categoryView.findViewById(R.id.category_categoryImage);
            SquareImage rewardImageView = (SquareImage) categoryView.findViewById(R.id.category_reward);

            // A category whose completed count equals its level count shows the ribbon and its
            // title; any other count hides both.
            if (c.UserCompletedLevels == c.Levels) {
                TextView categoryRibbonText = (TextView) categoryView.findViewById(R.id.category_ribbon_title);
                categoryRibbonText.setTypeface(fontTitanOne);
                categoryRibbonText.setVisibility(View.VISIBLE);
                categoryView.findViewById(R.id.category_ribbon).setVisibility(View.VISIBLE);
            } else {
                categoryView.findViewById(R.id.category_ribbon).setVisibility(View.GONE);
                categoryView.findViewById(R.id.category_ribbon_title).setVisibility(View.GONE);

                if(c.Unlocked) {
                    categoryImageview.blurred = false;
                }
                else {
                    categoryImageview.blurred = true;
                }
            }

            TextView categoryStatus = (TextView) categoryView.findViewById(R.id.category_categoryStatus);
            categoryStatus.setTypeface(fontTitanOne);

            String categoryStatusString;
            // The locked look applies only when the category is neither unlocked nor fully
            // completed, so a completed category is drawn as done even if Unlocked is false.
            if (!c.Unlocked && c.UserCompletedLevels != c.Levels) {
                categoryView.findViewById(R.id.category_lock).setVisibility(View.VISIBLE);
                // The key icon appears only on locked categories that can be bought.
                if(c.CanPurchase) {
                    categoryView.findViewById(R.id.category_key).setVisibility(View.VISIBLE);
                }
                else {
                    categoryView.findViewById(R.id.category_key).setVisibility(View.GONE);
                }
                categoryView.findViewById(R.id.category_container).setAlpha(0.5f);
                categoryImageview.blurred = true;

                // Locked cells show just the name, preferring LocalName when it is set.
                if (c.LocalName != null) {
                    categoryStatusString = c.LocalName;
                } else {
                    categoryStatusString = c.Name;
                }

                ImageView signBackground = (ImageView) categoryView.findViewById(R.id.category_categoryStatus_background);
                signBackground.setImageResource(R.drawable.white_sign);
            }
            else {
                // CATEGORY_ONGOING is formatted with the name (LocalName if set), the completed
                // level count and the total level count.
                categoryStatusString = wiap2.getString(R.string.CATEGORY_ONGOING, (c.LocalName != null) ? c.LocalName : c.Name, c.UserCompletedLevels, c.Levels);
                categoryView.findViewById(R.id.category_lock).setVisibility(View.GONE);
                categoryView.findViewById(R.id.category_key).setVisibility(View.GONE);
                // Alpha, lock, key and blur are reset here because the cached view may have been
                // drawn locked on an earlier bind.
                categoryView.findViewById(R.id.category_container).setAlpha(1.0f);
                categoryImageview.blurred = false;

                if (c.UserCompletedLevels != c.Levels) {

                    // While the animation for this category id has not been seen, the cell keeps
                    // its locked look (half alpha, lock and key shown) and its position is passed
                    // to the activity. This cast requires the adapter's context to be a
                    // CategoriesActivity.
                    if (!wiap2.isCategoryAnimationSeen(c.Id)) {

                        ((CategoriesActivity)this.context).setPendingAnimationPosition(position);
                        categoryView.findViewById(R.id.category_container).setAlpha(0.5f);
                        categoryView.findViewById(R.id.category_lock).setVisibility(View.VISIBLE);
                        categoryView.findViewById(R.id.category_key).setVisibility(View.VISIBLE);


                    }

                    ImageView signBackground = (ImageView) categoryView.findViewById(R.id.category_categoryStatus_background);
                    signBackground.setImageResource(R.drawable.orange_sign);

                    categoryView.findViewById(R.id.category_done_progress).setVisibility(View.GONE);
                    categoryView.findViewById(R.id.category_ongoing_progressContainer).setVisibility(View.VISIBLE);

                    // Fraction completed in the range 0 to 1: 3 of 10 levels gives ((0.3 * 100) /
                    // 100) = 0.3.
                    final float progress = (((float)c.UserCompletedLevels / c.Levels) * 100) / 100;

                    final ImageView barProgressContainer = (ImageView) categoryView.findViewById(R.id.category_empty_progress_bar);
                    final LinearLayout barProgress = (LinearLayout) categoryView.findViewById(R.id.category_ongoing_progress);
                    final ImageView barProgressLeft = (ImageView) categoryView.findViewById(R.id.category_orange_bar_left);
                    final ImageView barProgressRight = (ImageView) categoryView.findViewById(R.id.category_orange_bar_right);

                    // Size the progress bar once the layout widths are known, then stop listening
                    barProgress.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Fill width is the empty bar minus both end caps: a 300px container
                            // with 20px caps leaves 260, and 260 * 0.3 gives a 78px fill.
                            int totalWidth = barProgressContainer.getWidth();
                            totalWidth -= barProgressLeft.getWidth();
                            totalWidth -= barProgressRight.getWidth();

                            LinearLayout.LayoutParams barProgressLP = (LinearLayout.LayoutParams)barProgress.getLayoutParams();
                            barProgressLP.width = (int) (totalWidth * progress);
                            barProgress.setLayoutParams(barProgressLP);

                            // removeOnGlobalLayoutListener exists only from API 16; older versions
                            // have only removeGlobalOnLayoutListener. Each bind of an ongoing cell
                            // adds a new listener, and each one removes itself after its first
                            // layout pass.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                barProgress.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                barProgress.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
                }
                else {
                    ImageView signBackground = (ImageView) categoryView.findViewById(R.id.category_categoryStatus_background);
                    signBackground.setImageResource(R.drawable.green_sign);

                    // Fully completed categories swap the ongoing bar for the done indicator and
                    // load the reward image only when a URL is present.
                    categoryView.findViewById(R.id.category_done_progress).setVisibility(View.VISIBLE);
                    categoryView.findViewById(R.id.category_ongoing_progressContainer).setVisibility(View.GONE);

                    if(c.RewardImageUrl != null) {
                        this.mImageFetcher.loadImage(c.RewardImageUrl, rewardImageView);
                    }
                }
            }

            categoryStatus.setText(categoryStatusString);

            // The category image URL is rebuilt on every bind from API_HOST, the current
            // installation id, the LOCALE_ID string and the category id. It is loaded for locked
            // cells too, which show it blurred.
            String imageUrlCategory = WordsInAPic2.API_HOST + "category_image.php?i=" + ZallavioInstallation.getCurrentInstallation().getInstallationId() + "&l=" + this.context.getString(R.string.LOCALE_ID) + "&c=" + c.Id;
            this.mImageFetcher.loadImage(imageUrlCategory, categoryImageview);
        }

        return categoryView;
    }

}
