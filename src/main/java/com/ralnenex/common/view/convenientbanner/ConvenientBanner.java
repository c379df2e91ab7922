/*
 * Stacks a full-size ViewPager with a row of indicator dots over its bottom centre. setPages
 * installs a BannerAdapter that asks the CBViewHolderCreator for a fresh Holder for each page it
 * creates; setPages and setPageIndicator both rebuild the dots, and every page selection repaints
 * them. Automatic turning is a Runnable posted on this view that reposts itself while mTurning is
 * true, and startTurning cancels any pending run first, so only one chain is ever scheduled.
 */
package com.ralnenex.common.view.convenientbanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralnenex.common.view.convenientbanner.holder.CBViewHolderCreator;
import com.ralnenex.common.view.convenientbanner.holder.Holder;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播图: pages through its items in a ViewPager, turns to the next page every startTurning
 * interval (from the last page back to the first) until stopTurning, and shows one indicator dot
 * per page along the bottom.
 */
public class ConvenientBanner<T> extends FrameLayout {

    private final ViewPager mViewPager;
    private final LinearLayout mPointLayout;
    private final List<ImageView> mPoints = new ArrayList<>();
    private CBViewHolderCreator mHolderCreator;
    private List<T> mDatas = new ArrayList<>();
    private int[] mIndicatorIds;
    private long mTurningTime;
    private boolean mTurning;

    private final Runnable mTurnTask = new Runnable() {
        @Override
        public void run() {
            int count = mDatas.size();
            // When turning has stopped or there are fewer than two pages, the chain ends without
            // reposting, and only startTurning starts it again.
            if (!mTurning || count < 2) return;
            // With 3 pages on page 2, (2 + 1) % 3 = 0 goes back to the first page.
            mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % count);
            postDelayed(this, mTurningTime);
        }
    };

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mPointLayout = new LinearLayout(context);
        // 8 dp in pixels, for example 16 px at density 2.
        int margin = (int) (8 * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = margin;
        addView(mPointLayout, params);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the dots in step with both swipes and automatic turns.
                updatePoints();
            }
        });
    }

    /** Shows datas, one page each, with holders made by holderCreator. */
    public ConvenientBanner<T> setPages(CBViewHolderCreator holderCreator, List<T> datas) {
        mHolderCreator = holderCreator;
        // The list is held, not copied; if it changes later without a new setPages call, the
        // adapter and the dots fall out of step with it.
        mDatas = datas;
        mViewPager.setAdapter(new BannerAdapter());
        buildPoints();
        return this;
    }

    /** indicatorIds: {normal, focused} drawables for the page dots. */
    public ConvenientBanner<T> setPageIndicator(int[] indicatorIds) {
        mIndicatorIds = indicatorIds;
        // Rebuilds the dots from whatever pages are current, so indicators can be set before or
        // after setPages.
        buildPoints();
        return this;
    }

    public ConvenientBanner<T> setPointViewVisible(boolean visible) {
        mPointLayout.setVisibility(visible ? VISIBLE : GONE);
        return this;
    }

    public void startTurning(long autoTurningTime) {
        // Removes any pending run, so a second call does not leave two chains posting.
        stopTurning();
        mTurning = true;
        mTurningTime = autoTurningTime;
        postDelayed(mTurnTask, autoTurningTime);
    }

    public void stopTurning() {
        mTurning = false;
        removeCallbacks(mTurnTask);
    }

    private void buildPoints() {
        mPointLayout.removeAllViews();
        mPoints.clear();
        // Without indicator ids no dots are made, so they appear only once setPageIndicator has
        // been called.
        if (mIndicatorIds == null) return;
        // 3 dp on each side, which puts 6 dp between neighbouring dots.
        int padding = (int) (3 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < mDatas.size(); i++) {
            ImageView point = new ImageView(getContext());
            point.setPadding(padding, 0, padding, 0);
            mPointLayout.addView(point);
            mPoints.add(point);
        }
        updatePoints();
    }

    private void updatePoints() {
        if (mIndicatorIds == null) return;
        int current = mViewPager.getCurrentItem();
        for (int i = 0; i < mPoints.size(); i++) {
            // Index 1 is the focused drawable and index 0 the normal one, so the array needs at
            // least two entries.
            mPoints.get(i).setImageResource(mIndicatorIds[i == current ? 1 : 0]);
        }
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A new holder is made every time a page is instantiated, and only its view is kept,
            // so destroyItem just removes that view.
            Holder<T> holder = (Holder<T>) mHolderCreator.createHolder();
            View view = holder.createView(getContext());
            holder.UpdateUI(getContext(), position, mDatas.get(position));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The view returned by instantiateItem is itself the page key.
            return view == object;
        }
    }
}
