/*
 * Full-screen gallery that pages through the image paths passed in the Intent, starting at a given
 * index and wrapping around without end. onCreate builds one ImageView per path and starts loading
 * each through the shared loader. The adapter maps every pager position onto those views by
 * modulo, and the page listener updates the counter that the title shows, which onResume also
 * writes. Tapping the back image in the top bar finishes the activity.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CustomShowPicturesViewPagerActivity extends Activity implements View.OnClickListener{
	private ViewPager viewPager  ;
	ImageLoader imageLoader ;
	/**
	 * One view per path, built once and reused for every pager position that maps to it.
	 */
	private ImageView[] mImageViews;
	ArrayList<String> imagePaths ;
	/**
	 * Starting offset from the "index" extra, 0 if absent, added to each pager position to pick a
	 * view.
	 */
	int index ;
	
	 public FrameLayout topBar ;
	 public ImageView leftTopImageOnBar ;
	 public TextView titleOnBar ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_show_pictures);
		
		imageLoader = CustomLoader.getLoader(this);
		Intent intent =  getIntent() ;
		imagePaths = intent.getStringArrayListExtra("imagePaths");
		index = intent.getIntExtra("index", 0);
		
		topBar = (FrameLayout) findViewById(R.id.top_bar);
		leftTopImageOnBar = (ImageView) topBar.findViewById(R.id.left_top_image_on_bar);
		titleOnBar = (TextView) topBar.findViewById(R.id.title_on_bar);

		viewPager = (ViewPager) findViewById(R.id.show_pictures_viewpager);
		// Requires the "imagePaths" extra; its size fixes how many views exist.
		mImageViews = new ImageView[imagePaths.size()];
		// 将图片装载到数组中
		for (int i = 0; i < mImageViews.length; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mImageViews[i] = imageView;
			System.out.println("imagePaths.get(i):"+imagePaths.get(i));
			imageLoader.displayImage(imagePaths.get(i), imageView, CustomLoader.options);
		}
		
		leftTopImageOnBar.setOnClickListener(this);

		// 设置Adapter
		viewPager.setAdapter(new ShowAPicturesViewPagerAdapter(index));
		PicturesOnPageChangeListener onPageChangeListener = new PicturesOnPageChangeListener();
		viewPager.setOnPageChangeListener(onPageChangeListener);
		// 起始位置设在第 mImageViews.length * 100 页，而不是第一页
		viewPager.setCurrentItem(mImageViews.length * 100);

	}

	public class ShowAPicturesViewPagerAdapter extends PagerAdapter {
		
		int index;

		public ShowAPicturesViewPagerAdapter(int index) {
			this.index=index;
		}

		@Override
		public int getCount() {
			// Reports an effectively unbounded page count, so paging never reaches an end; the
			// content repeats every mImageViews.length positions.
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// The try keeps a failed addView of a shared view from ending the activity. The same
			// view is returned either way, so isViewFromObject still matches it.
			int realIndex=position+index;
			try {
				((ViewPager) container).addView(mImageViews[realIndex % mImageViews.length], 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mImageViews[realIndex % mImageViews.length];
		}
	}

	/**
	 * 1-based number of the image shown, written by onPageSelected; it is 0 until the first
	 * selection.
	 */
	int currentItem;
	
	public class PicturesOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// With one image, the pager is sent back to position 0 and the counter is fixed at 1,
			// and the title is not updated. Otherwise the counter is (position+index)%size+1; for
			// example, position 301, index 1 and 3 images give 3/3.
			if(imagePaths.size()==1){
				viewPager.setCurrentItem(0);
				currentItem=1;
			}else {
				viewPager.setCurrentItem(position);
				currentItem=(position+index)%imagePaths.size()+1;
				titleOnBar.setText("所有照片("+currentItem+"/"+imagePaths.size()+")");
				System.out.println("currentItemcurrentItem:"+currentItem);
			}
		}
	}


    @Override
    protected void onResume() {
		topBar.setVisibility(View.VISIBLE);
		leftTopImageOnBar.setImageResource(R.drawable.white_back);
		leftTopImageOnBar.setVisibility(View.VISIBLE);
		titleOnBar.setVisibility(View.VISIBLE);
		titleOnBar.setText("所有照片("+currentItem+"/"+imagePaths.size()+")");
        super.onResume();
    }
	
    @Override
    protected void onPause() {
       super.onPause();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_top_image_on_bar:
			finish() ;
			break;

		default:
			break;
		}
		
	}
    
    /**
     * Rebuilds the resources with a default Configuration on every call, so lookups resolve
     * against defaults such as a font scale of 1 instead of user settings.
     */
    @Override
    public Resources getResources(){
        Resources res = super.getResources();    
        Configuration config = new Configuration();    
        config.setToDefaults();    
        res.updateConfiguration(config,res.getDisplayMetrics());   
        return res;
    }

}
