/*
 * Shows a full-screen pager over the image URIs passed in the starting Intent, opening at the
 * given position with a 1-based "n/total" counter. Each page loads its image through Universal
 * Image Loader with a spinner, or shows a placeholder for the "NOIMAGE" marker. The bottom buttons
 * step back and forward or share the current file through a chooser. After a confirm dialog,
 * delete removes the current file and its download-table row, then rebuilds the pager over a
 * shortened array. curpostion is the shared cursor: onPageSelected keeps it in step with the
 * pager, and every button handler reads it.
 */
package com.example.truelike.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.truelike.util.Commend;
import com.example.truelike.util.FileUtil;
import com.example.truelike.util.TableDownloadFileInfoUtil;
import com.example.truelike.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zxkj.rorocamtm.R;

import java.io.File;

public class ImagePager2Activity extends Activity implements
		ViewPager.OnPageChangeListener, android.view.View.OnClickListener {
	/**
	 * Key for the pager position in saved state; a restored value overrides the dataPosition
	 * extra.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";

	private ImageView image_delete, image_pre, image_lat, image_share;

	/**
	 * One URI per page; "NOIMAGE" entries mark files that are not present. Replaced by a shorter
	 * copy after each delete.
	 */
	String[] imageUrls;

	DisplayImageOptions options;

	ViewPager pager;
	ImageLoader imageLoader = ImageLoader.getInstance();
	private TextView pageText;
	/**
	 * Index of the page on screen, set from the extras, saved state and onPageSelected; delete,
	 * share and the step buttons all index imageUrls with it.
	 */
	public int curpostion = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_image_pager);

		Bundle bundle = getIntent().getExtras();
		imageUrls = bundle.getStringArray("dataArray");
		curpostion = bundle.getInt("dataPosition", 0);
		// A saved position wins over the Intent's dataPosition, so recreation returns to the page
		// that was being viewed.
		if (savedInstanceState != null) {
			curpostion = savedInstanceState.getInt(STATE_POSITION);
		}

		// Options shared by every page: empty-URI and failure placeholders, disk caching, clearing
		// the reused view before a load, exact scaling, RGB_565 at 2 bytes per pixel instead of 4,
		// and a 300 ms fade-in.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.picture_no)
				.cacheOnDisc(true).resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300));
		options = builder.build();

		pager = (ViewPager) findViewById(R.id.ppager);
		pager.setAdapter(new ImagePagerAdapter(imageUrls));
		// The adapter must be set before setCurrentItem, or the pager has no pages to move to.
		pager.setCurrentItem(curpostion);
		pager.setOnPageChangeListener(this);

		pageText = (TextView) findViewById(R.id.page_text);
		// The counter is 1-based: position 0 of 5 images reads "1/5".
		pageText.setText((curpostion + 1) + "/" + imageUrls.length);

		/** 底部功能 */
		image_delete = (ImageView) findViewById(R.id.image_delete);
		image_pre = (ImageView) findViewById(R.id.image_pre);
		image_lat = (ImageView) findViewById(R.id.image_lat);
		image_share = (ImageView) findViewById(R.id.image_share);
		image_delete.setOnClickListener(this);
		image_pre.setOnClickListener(this);
		image_lat.setOnClickListener(this);
		image_share.setOnClickListener(this);
		// Delete starts GONE, and a GONE view gets no clicks, so the delete branch of onClick runs
		// only after this view is made visible.
		image_delete.setVisibility(View.GONE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the pager's current item is kept; onCreate reads it back under STATE_POSITION.
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Runs for swipes and for setCurrentItem calls from the step buttons, so curpostion and
		// the counter follow both.
		curpostion = position;
		Log.i("pageActivity", "position:" + curpostion);
		pageText.setText((position + 1) + "/" + imageUrls.length);
	}

	/**
	 * Adapter over a fixed array; after a delete a new adapter is built rather than notifying this
	 * one.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private String[] images;
		private LayoutInflater inflater;

		ImagePagerAdapter(String[] images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// Inflated with attachToRoot false and added at index 0 by hand; the returned layout
			// is the page key, so isViewFromObject compares the view with it directly and
			// destroyItem removes that same view.
			View imageLayout = inflater.inflate(R.layout.item_pager_image,
					view, false);
			final ZoomImageView zoomImageView = (ZoomImageView) imageLayout
					.findViewById(R.id.zoom_image_view);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);

			// The "NOIMAGE" marker gets the placeholder with no load, so no spinner appears for
			// it.
			if ("NOIMAGE".equals(images[position])) {
				zoomImageView.setImageResource(R.drawable.picture_no);
			} else {
				// The spinner shows when the load starts and hides on both completion and failure.
				imageLoader.displayImage(images[position], zoomImageView,
						options, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								spinner.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								// Turns the loader's failure type into a short toast text.
								String message = null;
								switch (failReason.getType()) {
								case IO_ERROR:
									message = "Input/Output error";
									break;
								case DECODING_ERROR:
									message = "Image can't be decoded";
									break;
								case NETWORK_DENIED:
									message = "Downloads are denied";
									break;
								case OUT_OF_MEMORY:
									message = "Out Of Memory error";
									break;
								case UNKNOWN:
									message = "Unknown error";
									break;
								}
								Toast.makeText(ImagePager2Activity.this,
										message, Toast.LENGTH_SHORT).show(); // 错误提示
								spinner.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								spinner.setVisibility(View.GONE);
							}
						});
			}

			((ViewPager) view).addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved; pages are rebuilt from imageUrls.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Utils.reConnectBack(this);// 失去焦点检查是否连上 
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_delete: {
			LayoutInflater inflater = LayoutInflater.from(this);
			View inputView = inflater.inflate(R.layout.notice_dialog, null);
			TextView t1 = (TextView) inputView.findViewById(R.id.dialog_title1);
			t1.setText(getResources().getString(R.string.confirm_delete_file));

			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			// The positive button has the cancel label and no listener, so it only closes the
			// dialog; the negative button has the confirm label and runs the delete.
			ad.setTitle(null)
					.setView(inputView)
					.setPositiveButton(
							getResources().getString(R.string.cancer), null)
					.setNegativeButton(
							getResources().getString(R.string.confirm),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface arg0,
										int arg1) {
									String rootPath = FileUtil.IMAGE_FILE_PATH;
									TableDownloadFileInfoUtil tableDownloadUtil = new TableDownloadFileInfoUtil(
											ImagePager2Activity.this);
									// Drops the first seven characters of the entry to get a
									// filesystem path.
									String path = imageUrls[curpostion]
											.substring(7);
									File f = new File(path);
									boolean deleted = f.delete();
									// The table row, keyed by the path with rootPath removed, is
									// deleted only when the file itself was deleted.
									if(deleted){
										tableDownloadUtil.delete("localname",path.replace(rootPath, ""));
									}
									// Set whether or not the file was removed.
									Commend.fresh_Local_Image = true;
									int delNuber = 1;
									// Copies every entry but the current one: for [a,b,c,d] with
									// curpostion 1 the loop gives [a,c,d], so index 1 now holds c,
									// the next image.
									String[] newImageUrls = new String[imageUrls.length
											- delNuber];
									for (int i = 0; i < newImageUrls.length; i++) {
										if (i < curpostion) {
											newImageUrls[i] = imageUrls[i];
										} else if (i >= curpostion) {
											newImageUrls[i] = imageUrls[i + 1];
										}
									}
									// Deleting the last entry moves the cursor back one, from 3 to
									// 2 in the four-item case, so it stays in range.
									if (curpostion == imageUrls.length - 1) {
										curpostion = newImageUrls.length - 1;
									}
									imageUrls = newImageUrls;
									// With nothing left the activity is finished; the rebuild
									// below still runs on the empty array.
									if (imageUrls.length == 0) {
										ImagePager2Activity.this.finish();
									}

									/*
									 * 将ImagePager2Activity的view 重新设置
									 */
									pager = (ViewPager) findViewById(R.id.ppager);
									// A new adapter over the shortened array replaces the old one,
									// then the cursor, listener and counter are applied again.
									pager.setAdapter(new ImagePagerAdapter(
											imageUrls));
									pager.setCurrentItem(curpostion);
									pager.setOnPageChangeListener(ImagePager2Activity.this);
									pageText = (TextView) findViewById(R.id.page_text);
									pageText.setText((curpostion + 1) + "/"
											+ imageUrls.length);
								}
							}).show();

			break;
		}
		case R.id.image_pre: {
			int pre_p = curpostion - 1;
			Log.i("pageActivity", "pageActivity1:" + pre_p);
			// Stops at the first page; setCurrentItem then fires onPageSelected, which moves
			// curpostion.
			if (pre_p >= 0) {
				pager.setCurrentItem(pre_p);
			}
			break;
		}
		case R.id.image_lat: {
			int lat_p = curpostion + 1;
			Log.i("pageActivity", "pageActivity2:" + lat_p);
			// Stops at the last page, the mirror of the previous-button bound.
			if (lat_p <= imageUrls.length - 1) {
				pager.setCurrentItem(lat_p);
			}
			break;
		}
		case R.id.image_share:
			String path = imageUrls[curpostion];
			// A marker entry has no file to send, so share stops with a toast.
			if ("NOIMAGE".equals(path)) { // 图片未下载
				Toast.makeText(
						ImagePager2Activity.this,
						getResources().getString(R.string.filenotdownload),
						Toast.LENGTH_SHORT).show();
				return;
			}

			// Same seven-character strip as delete, then sent as a file URI in an ACTION_SEND
			// chooser with an image MIME type.
			path = path.substring(7);
			Uri imageUri = Uri.fromFile(new File(path));
			Log.d("share", "uri:" + imageUri);
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			shareIntent.setType("image/*");
			startActivity(Intent.createChooser(shareIntent, "Share To"));
			break;
		}
	}
}
