/*
 * Holds a list of Page descriptions, and on the first addPage creates a FragmentPagerAdapter bound
 * to the hosting FragmentActivity's support fragment manager. The adapter caches one fragment per
 * position, filled by getItem or by the fragment the manager hands back in instantiateItem, so
 * callers see the fragment actually on screen. Touch handling can be switched off so only code
 * changes the page.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager of fragment pages. Each page's fragment is made once by Page.createFragment, and
 * getAdapter().getItem(i) returns that live fragment.
 */
public class JViewPager extends ViewPager {

    public abstract static class Page {
        final String title;

        public Page(String title) {
            this.title = title;
        }

        public abstract Fragment createFragment(int position, String title);
    }

    public class Adapter extends FragmentPagerAdapter {
        /**
         * Keyed by page position; entries are only replaced, never removed.
         */
        private final SparseArray<Fragment> fragments = new SparseArray<>();

        Adapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment manager calls getItem only when it holds no fragment for the position;
            // callers may also call it directly and get the cached one.
            Fragment fragment = fragments.get(position);
            if (fragment == null) {
                Page page = pages.get(position);
                fragment = page.createFragment(position, page.title);
                fragments.put(position, fragment);
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fragment manager may hand back the fragment it already holds for this page.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Overwrites the cache with what the manager returned, so a fragment it kept takes the
            // place of any one made by an earlier getItem.
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pages.get(position).title;
        }
    }

    private final List<Page> pages = new ArrayList<>();
    private boolean disableScroll;

    public JViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    public void addPage(Page page, boolean notify) {
        pages.add(page);
        // The first page creates the adapter; setAdapter reads the count itself, so no notify is
        // needed then.
        if (super.getAdapter() == null) {
            // The view must live in a FragmentActivity, or this cast throws ClassCastException.
            setAdapter(new Adapter(((FragmentActivity) getContext()).getSupportFragmentManager()));
        } else if (notify) {
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * With scrolling disabled, swipes are ignored and pages change only from code.
     */
    public void setDisableScroll(boolean disableScroll) {
        this.disableScroll = disableScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false for every touch ignores swipes; setCurrentItem still changes pages.
        return !disableScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !disableScroll && super.onTouchEvent(ev);
    }
}
