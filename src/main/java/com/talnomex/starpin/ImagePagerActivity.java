/*
 * Builds a ViewPager in code with one ImagePinchFragment per URL. Each page's zoom listener writes
 * the pager's locked flag, and while it is set the pager neither intercepts nor handles touches.
 */
package com.talnomex.starpin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;

import com.jalvito.view.TouchImageView;

import java.util.ArrayList;

/**
 * Pages through the pictures in extra "URLS" (ArrayList<String>), starting at the first. Paging
 * is locked while a picture is zoomed.
 */
public class ImagePagerActivity extends FragmentActivity {

	// Fixed, so fragments restored after a configuration change find their container again.
	private static final int PAGER_ID = 0x00ab0001;

	private ArrayList<String> urls;
	private LockableViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		urls = getIntent().getStringArrayListExtra("URLS");
		// A missing extra gives an empty list and a pager with no pages.
		if (urls == null) {
			urls = new ArrayList<String>();
		}
		pager = new LockableViewPager(this);
		pager.setId(PAGER_ID);
		setContentView(pager);
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// The fragment is created empty; its URL and listener are set in instantiateItem.
				return new ImagePinchFragment();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// New or restored page: listener and URL are set here, before the page is laid out.
				ImagePinchFragment page = (ImagePinchFragment) super.instantiateItem(container, position);
				page.setListener(new TouchImageView.OnViewPagerEnableListener() {
					@Override
					public void onChange(boolean isZoomed) {
						// All pages share this one flag, and the last page to change its zoom sets
						// it.
						pager.locked = isZoomed;
					}
				});
				// position is always below getCount, so the index is in range.
				page.setImgUrl(urls.get(position));
				return page;
			}

			@Override
			public int getCount() {
				return urls.size();
			}
		});
	}

	/** A ViewPager that ignores touches while locked, so a zoomed picture can be panned. */
	static class LockableViewPager extends ViewPager {
		boolean locked;

		LockableViewPager(Context context) {
			super(context);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			// While locked, super is never called, so the pager cannot take the gesture and the
			// zoomed picture receives it.
			return !locked && super.onInterceptTouchEvent(event);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return !locked && super.onTouchEvent(event);
		}
	}
}
