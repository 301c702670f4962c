/*
 * Shows a four-page swipeable help guide: each drawable in ImgIDs becomes a full-page ImageView
 * that the inner adapter hands to the ViewPager, while four dot views from the layout track the
 * current page. The page listener highlights the newly selected dot and resets the one selected
 * before it. Tapping the last page closes the activity.
 */
package com.fm1039.assistant.zb.help;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fm1039.assistant.wz.R;

import java.util.ArrayList;
import java.util.List;

public class FirstHelpActivity extends Activity {
	private SharedPreferences.Editor editor;
	
	/**
	 * Page images in display order; their count sets the page count, and the last index decides
	 * which page closes the guide.
	 */
	private int [] ImgIDs=  new int [] {
			R.drawable.w01,R.drawable.w02,R.drawable.w03,R.drawable.w04,
	};
	private List<ImageView>images = new ArrayList<ImageView>(); 
	/**
	 * Indicator dots, added in onCreate in the same order as the pages so that a page position
	 * also indexes its dot.
	 */
	private List<ImageView> dots = new ArrayList<ImageView>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		for (int i = 0; i < ImgIDs.length; i++) {
			ImageView imageView = new ImageView(getApplicationContext());  
			imageView.setBackgroundResource(ImgIDs[i]);    
			images.add(imageView);
		}
		ViewPager vp_help = (ViewPager)findViewById(R.id.vp_help);
		
		dots.add((ImageView)findViewById(R.id.dot_1));
		dots.add((ImageView)findViewById(R.id.dot_2));
		dots.add((ImageView)findViewById(R.id.dot_3));
		dots.add((ImageView)findViewById(R.id.dot_4));
		vp_help.setAdapter(new  HelpPagerAdapter());  
		vp_help.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			int oldPostion = 0;// 记录上一次点的位置
			@Override
			public void onPageSelected(int position) {
				
				dots.get(position).setBackgroundResource(R.drawable.page_indicator_focused);
					
				// 把上个点设为默认
				dots.get(oldPostion).setBackgroundResource(R.drawable.page_indicator_unfocused);	

				// Remembered so the next selection knows which dot to reset; it starts at 0 to
				// match the first page.
				oldPostion = position;
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	
	
	private class HelpPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() { 		
			return images.size(); 
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView(images.get(position));
		}

		@Override
		public  Object instantiateItem(ViewGroup container, final int position) {
			container.addView(images.get(position));
			images.get(position).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only the last page closes the guide; with four images that is position 3.
					if (position == ImgIDs.length-1) {
						FirstHelpActivity.this.finish();
					}
						
				}
			});
			
			return images.get(position);
		}
	}
}
