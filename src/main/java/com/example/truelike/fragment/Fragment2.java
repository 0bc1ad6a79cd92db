/*
 * Shows three local-file pages (video, image and locked) in a ViewPager under a sliding tab strip.
 * It forwards select, cancel, select-all and delete-refresh calls to whichever page is current.
 * currPageIndex, updated on each page change, picks that page, and three flags record which pages
 * are in selection mode. Moving to another page cancels selection on each flagged page left behind
 * and sends message 1 to the host handler once per canceled page.
 */
package com.example.truelike.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.truelike.util.Commend;
import com.example.truelike.view.PagerSlidingTabStrip;
import com.zxkj.rorocamtm.R;

public class Fragment2 extends Fragment {

	private PagerSlidingTabStrip tabs;
	private DisplayMetrics dm;
	private ViewPager pager;
	/**
	 * The three pages are created with this fragment, and getItem returns these same objects, so
	 * the forwarding methods act on them.
	 */
	private LocalImageFrag imageFragment = new LocalImageFrag();
	private LocalVideoFrag videoFragment = new LocalVideoFrag();
	private LocalLockedFrag lockedFragment=new LocalLockedFrag();
	private Context context;
	/**
	 * Pages are 0 video, 1 image, 2 locked.
	 */
	public int currPageIndex = 0;
	/**
	 * True while the matching page has a selection started by setSelect or selectAll; setCancer,
	 * initSelct and page changes clear it.
	 */
	private boolean imageSelect = false;
	private boolean videoSelect = false;
	private boolean lockedSelect = false;
	/**
	 * Set only by the one-argument constructor; page changes post message 1 to it.
	 */
	private Handler mainHander;

	public Fragment2() {
		super();
	}

	public Fragment2(Handler handler) {
		super();
		mainHander = handler;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.i("Fragment2", "onCreateView");
		View view = inflater.inflate(R.layout.localfile_layout, container, false);
		// context must be set before MyPagerAdapter is built, because its titles field reads
		// string resources from it.
		context = view.getContext();
		
		pager = (ViewPager) view.findViewById(R.id.pagersssss);
		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabsssssssssssss);
		dm = getResources().getDisplayMetrics();
		
		// Uses the activity's support fragment manager, so the view's context must be a
		// FragmentActivity for this cast to succeed.
		pager.setAdapter(new MyPagerAdapter(((FragmentActivity) view.getContext()).getSupportFragmentManager()));
		// With only three pages, a limit of 3 keeps every page alive while another one is shown.
		pager.setOffscreenPageLimit(3);
		tabs.setViewPager(pager);
		// Page changes are heard through the tab strip, which keeps currPageIndex in step with the
		// visible page.
		tabs.setOnPageChangeListener(new pageChangeListener());
		setTabsValue();
		
		return view;

	}

	/**
	 * This method and the three that follow act only on the page named by currPageIndex; any other
	 * index does nothing.
	 */
	public void setSelect() {
		if (currPageIndex == 0) {
			videoFragment.setSelect();
			videoSelect= true;
		} else if (currPageIndex == 1) {
			imageFragment.setSelect();
			imageSelect= true;
		}else if(currPageIndex==2){
			lockedFragment.setSelect();
			lockedSelect=true;
		}
	}

	public void refreshImgeList() {
		if (imageFragment != null) {
		}
	}

	public void setCancer() {

		if (currPageIndex == 0) {
			videoFragment.setCancer();
			videoSelect = false;
		} else if (currPageIndex == 1) {
			imageFragment.setCancer();
			imageSelect = false;
		}else if(currPageIndex==2){
			lockedFragment.setCancer();
			lockedSelect = false;
		}
	}

	public void selectAll() {
		if (currPageIndex == 0) {
			videoFragment.setSelectAll();
			videoSelect = true;
		} else if (currPageIndex == 1) {
			imageFragment.setSelectAll();
			imageSelect = true;
		}else if(currPageIndex==2){
			lockedFragment.setSelectAll();
			lockedSelect=true;
		}

	}

	public void deleteAfterNotify() {

		if (currPageIndex == 0) {
			videoFragment.deleteUpdate();
		} else if (currPageIndex == 1) {
			imageFragment.deleteUpdate();
		}else if(currPageIndex==2){
			lockedFragment.deleteUpdate();
		}
		// The shared delete list is emptied only after the current page has run its update.
		Commend.deleteFileList.clear();

	}

	/**
	 * Cancels selection on every flagged page, as a page change does, but sends no message to the
	 * host handler.
	 */
	public void initSelct() {
		if (imageSelect) {
			imageFragment.setCancer();
			imageSelect = false;
		}
		if (videoSelect) {
			videoFragment.setCancer();
			videoSelect = false;
		}
		if (lockedSelect){
			lockedFragment.setCancer();
			lockedSelect=false;
		}
	}

	private class MyPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Order must match getItem: 0 video, 1 image, 2 locked. The number of titles is also the
		 * page count.
		 */
		private final String[] titles = {context.getResources().getString(R.string.video_library), context.getResources().getString(R.string.image_library),context.getResources().getString(R.string.lock_library)};

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {

			// Positions outside 0 to 2 return null; getCount keeps the pager inside that range.
			Fragment fragment = null;
			switch (position) {
			case 0:
				if (videoFragment == null) {
					videoFragment = new LocalVideoFrag();
				}
				fragment = videoFragment;
				break;
			case 1:

				if (imageFragment == null) {
					imageFragment = new LocalImageFrag();
				}
				fragment = imageFragment;
				break;

			case 2:

				if (lockedFragment == null) {
					lockedFragment = new LocalLockedFrag();
				}
				fragment = lockedFragment;
				break;

			default:
				break;
			}
			return fragment;
		}
	}

	// ------------------------------------------------------------------------------setValue

	private void setTabsValue() {
		// 设置Tab是自动填充满屏幕的
		tabs.setShouldExpand(true);
		// 设置Tab的分割线是透明的
		tabs.setDividerColor(Color.TRANSPARENT);
		// 设置Tab底部线的高度
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
		// 设置Tab Indicator的高度
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm));
		// 设置Tab标题文字的大小
		tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm));
		// 设置Indicator颜色
		tabs.setIndicatorColor(Color.parseColor("#45c01a"));

		// 设置选中Tab文字的颜色
		tabs.setSelectedTextColor(Color.parseColor("#45c01a"));
		// 取消点击Tab时的背景色
		tabs.setTabBackground(0);

	}

	
	/**
	 * Only onPageSelected acts; the other two callbacks are empty.
	 */
	class pageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}
		
		@Override
		public void onPageSelected(int position) {
			currPageIndex = position;
			// The page moved to keeps its own selection, and each other flagged page is canceled
			// with one message 1. Example: with video and locked both selected, moving to image
			// sends two messages and clears both flags.
			switch (position) {
			case 0:
				if (imageFragment != null) {
					if (imageSelect) {
						mainHander.sendEmptyMessage(1);
						imageFragment.setCancer();
						imageSelect = false;
					}

				}
				
				if (lockedFragment != null) {
					if (lockedSelect) {
						mainHander.sendEmptyMessage(1);
						lockedFragment.setCancer();
						lockedSelect = false;
					}

				}
				break;
			case 1:
				if (videoFragment != null) {

					if (videoSelect) {
						mainHander.sendEmptyMessage(1);
						videoFragment.setCancer();
						videoSelect = false;
					}
				}
				
				if (lockedFragment != null) {
					if (lockedSelect) {
						mainHander.sendEmptyMessage(1);
						lockedFragment.setCancer();
						lockedSelect = false;
					}

				}
				break;
			case 2:
				if (imageFragment != null) {
					if (imageSelect) {
						mainHander.sendEmptyMessage(1);
						imageFragment.setCancer();
						imageSelect = false;
					}

				}
				if (videoFragment != null) {

					if (videoSelect) {
						mainHander.sendEmptyMessage(1);
						videoFragment.setCancer();
						videoSelect = false;
					}
				}
				break;
			default:
				break;
			}
		} 
		
	}
	
}
