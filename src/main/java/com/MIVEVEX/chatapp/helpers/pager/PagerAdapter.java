package com.MIVEVEX.chatapp.helpers.pager;

/**
 * The adapter type that VerticalViewPager pages through; it is the support library's PagerAdapter
 * under this package's name.
 */
public abstract class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {
}
