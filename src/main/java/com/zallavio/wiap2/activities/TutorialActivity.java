/*
 * Runs a five-page swipeable tutorial with a circle page indicator. A confirmed single tap moves
 * to the next page, or closes the tutorial on the last page. Back moves to the previous page, or
 * closes it on the first. The close button also closes it, with a slide-down animation.
 */
package com.zallavio.wiap2.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zallavio.wiap2.R;
import com.zallavio.wiap2.fragments.TutorialPageFragment;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialActivity extends BaseActivity {

    /**
     * Page count for the adapter; the tap handler separately tests for index 4 as the last page,
     * so both must change together.
     */
    private static final int NUM_PAGES = 5;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private GestureDetectorCompat tapGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_view);
        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.tutoral_pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        tapGestureDetector = new GestureDetectorCompat(this, new TapGestureListener());

        mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The touch listener feeds every touch to the tap detector and returns false, so
                // the pager still handles swipes itself.
                tapGestureDetector.onTouchEvent(motionEvent);
                return false;
            }
        });

        CirclePageIndicator cpi = (CirclePageIndicator) findViewById(R.id.tutoral_indicator);
        cpi.setViewPager(mPager);

        this.findViewById(R.id.tutoral_closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void closeActivity()
    {
        this.finish();
        // Called right after finish so the exit uses this animation instead of the default.
        this.overridePendingTransition(R.anim.anim_top_to_bottom, R.anim.anim_top_to_bottom);
    }

    private void setPage(int page)
    {

    }

    @Override
    public void onBackPressed() {
        // Back closes the tutorial only from the first page; otherwise it steps one page back.
        if(mPager.getCurrentItem() == 0)
            closeActivity();
        else
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each position gets a new fragment told its index through the "position" argument.
            TutorialPageFragment tp = new TutorialPageFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            tp.setArguments(args);
            return tp;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    class TapGestureListener extends GestureDetector.SimpleOnGestureListener  {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            // Index 4 is the last of the five pages, so a tap there closes instead of advancing
            // with a smooth scroll.
            if(mPager.getCurrentItem() == 4)
                closeActivity();
            else
                mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
            return true;
        }

    }
}
