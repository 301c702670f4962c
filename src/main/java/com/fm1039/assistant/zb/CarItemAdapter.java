/*
 * Feeds the car carousel with one page per CarItem from CarManager.getCarItemList; the trailing
 * placeholder is drawn as an add-car page. A car page shows indicator dots, the violation count,
 * the car-type icon and the driving-restriction status for today and tomorrow. Count, icon and
 * restriction data come from background tasks the first time and are cached on the CarItem, so
 * later binds draw them directly. Taps open AddCarActivity for editing or ViolateActivity for
 * violations. The context is cast to Activity, and on the add page to MmsPlayerActivity.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fm1039.assistant.wz.R;
import com.bramelia.MmsPlayerActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarItemAdapter extends BaseAdapter 
{
	private LayoutInflater inflater;
	private ArrayList<CarItem> list;
	
	public CarItemAdapter(LayoutInflater inflater, ArrayList<CarItem> list)
	{
		this.inflater = inflater;
		this.list = list;
	}
	
	public int getCount() 
	{
		return list.size();
	}

	public Object getItem(int position)
	{
		return list.get(position);
	}

	public long getItemId(int position) 
	{
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		final CarItem item = list.get(position);
		
		// A recycled view is returned unchanged only if it carries a tag; otherwise a new page is
		// inflated and bound, and no tag is set here.
		if (convertView == null || convertView.getTag() == null)
		{
			if (item.isCar())
			{
				// 使用布局定义项
				convertView = inflater.inflate(R.layout.layout_gallery_violate_item, 
						parent, false);
				
				// 根据位置设置指示
				LinearLayout layout_index = 
					(LinearLayout)convertView.findViewById(R.id.layout_gallery_violate_index);
				
				// 移除以前所有子节点
				layout_index.removeAllViews();
				
				int wd = Constant.dip2px(inflater.getContext(), 5);
				int mg = Constant.dip2px(inflater.getContext(), 2);
				
				// There is one dot per item, including the add placeholder, and the current page's
				// dot is highlighted. For 3 items at position 1 the dots are normal, highlighted,
				// normal. Each dot is 5dp square with 2dp margins.
				for(int i=0;i<list.size();i++)
				{
					ImageView img = new ImageView(inflater.getContext());
					LinearLayout.LayoutParams lp = 
						new LinearLayout.LayoutParams(wd, wd);
					lp.setMargins(mg, mg, mg, mg);
					img.setLayoutParams(lp);
					
					if (i == position)
					{ 
						img.setBackgroundResource(R.drawable.image_gallery_violate_index_hd);
					}
					else
					{
						img.setBackgroundResource(R.drawable.image_gallery_violate_index);
					}
					
					layout_index.addView(img);
				}
				
				// 获取违章数量，如果不存在则进行查询
				final TextView count = (TextView)convertView.findViewById(R.id.text_gallery_violate_count);
				// An empty count means no lookup has happened yet for this car, so a query is
				// started with its license and engine number.
				if (item.getCount().trim().length() == 0)
				{
					AsyncTask<String, Void, String> task = 
						new AsyncTask<String, Void, String>()
						{
							@Override
							protected String doInBackground(String... params) 
							{
								return Api.getWZ(MmsPlayerActivity.ONLINE_USER, 
										params[0], params[1]);
							}
							
							@Override
							protected void onPostExecute(String result) 
							{
								// Cleared first, so a reply whose status is false leaves the field
								// blank rather than showing an older value.
								count.setText("");
								
								try 
								{
									JSONObject object = new JSONObject(result);
									if (object.getBoolean("status"))
									{
										// A reply with a code key shows 0 but is not cached, so
										// the query runs again on the next bind. A List array
										// shows its length and caches it; three entries show 3.
										if(object.has("code")){
											count.setText(String.valueOf(0));
										}else{
											JSONArray array = object.getJSONArray("List");
											count.setText(String.valueOf(array.length()));
											item.setCount(String.valueOf(array.length()));
										}
									}
								}
								catch (JSONException e) 
								{
									e.printStackTrace();
								}
							}
						};
					task.execute(item.getLicense(), item.getEngine());
				}
				else
				{
					count.setText(item.getCount());
				}
				
				// 获取汽车修改事件
				ViolateCarEdit editListener = 
					new ViolateCarEdit(inflater.getContext(), item.getLicense());
				ViolateClick violateListener = 
					new ViolateClick(inflater.getContext(), item.getLicense(), count);
				
				// 获取汽车图标并填充
				final ImageView icon = (ImageView)convertView.findViewById(R.id.image_gallery_violate_icon);
				icon.setOnClickListener(editListener);
				// The icon is loaded by car type once and cached on the item; the click listener
				// for editing is already attached whether or not the image has arrived.
				if (item.getIcon() == null)
				{
					new AsyncTask<Void, Void, Bitmap>()
					{
						@Override
						protected Bitmap doInBackground(Void... params) 
						{
							return CarTypeManager.getInstance(inflater.getContext()).loadIcon(item.getType());
						}
						
						@Override
						protected void onPostExecute(Bitmap result) 
						{
							item.setIcon(result);
							icon.setImageBitmap(result);
						}
					}.execute();
				}
				else
				{
					icon.setImageBitmap(item.getIcon());
				}
				
				// 设置按扭事件
				Button buttonCount = 
					(Button)convertView.findViewById(R.id.button_gallery_violate_count);
				buttonCount.setOnClickListener(violateListener);
				
				Button license =
					(Button)convertView.findViewById(R.id.button_gallery_violate_license);
				license.setOnClickListener(violateListener);
				license.setText(item.getLicense());
				
				// 获取限行提示
				final LinearLayout layout = (LinearLayout)convertView.findViewById(R.id.layout_gallery_violate_xx);
				// The restriction panel stays hidden until restriction data parses with a true
				// status.
				layout.setVisibility(View.INVISIBLE);
				
				final TextView today = (TextView)convertView.findViewById(R.id.text_gallery_violate_today);
				final TextView tomorrow = (TextView)convertView.findViewById(R.id.text_gallery_violate_tomorrow);
				// An empty day means no lookup yet. Once a reply with a true status arrives, its
				// raw JSON is stored on the item, and later binds re-parse that stored text with
				// the same rules.
				if (item.getDay().trim().length() == 0)
				{
					AsyncTask<String, Void, String> task = 
						new AsyncTask<String, Void, String>()
						{
							@Override
							protected String doInBackground(String... params) 
							{
								// The restriction lookup uses only the last character of the
								// license; a plate ending in 7 queries with '7'.
								return Api.getXXWithNumber(params[0].charAt(
										params[0].length() - 1));
							}

							@Override
							protected void onPostExecute(String result) 
							{
								try 
								{
									JSONObject object = new JSONObject(result);
									if (object.getBoolean("status"))
									{
										String info = object.getString("Info");
										// Info is split into two parts on a full-width comma, and
										// the fixed today and tomorrow prefixes are cut from each
										// part. The rest is compared with the restricted label: a
										// match is shown in yellow, anything else as unrestricted
										// in white.
										String[] day = info.split("，");
										
										day[0] = day[0].substring("今日".length());
										day[1] = day[1].substring("明日".length());
										
										if (day[0].equals("限行"))
										{
											today.setText("限行");
											today.setTextColor(0xfffff200);
										}
										else
										{
											today.setText("不限");
											today.setTextColor(0xffffffff);
										}
										
										if (day[1].equals("限行"))
										{
											tomorrow.setText("限行");
											tomorrow.setTextColor(0xfffff200);
										}
										else
										{
											tomorrow.setText("不限");
											tomorrow.setTextColor(0xffffffff);
										}
										
										layout.setVisibility(View.VISIBLE);
										
										// 保存
										item.setDay(result);
									}
								}
								catch (JSONException e) 
								{
									e.printStackTrace();
								}
							}
						};
					task.execute(item.getLicense());
				}
				else
				{
					// This applies the same parsing and colouring as the background reply, using
					// the cached reply text.
					try 
					{
						JSONObject object = new JSONObject(item.getDay());
						if (object.getBoolean("status"))
						{
							String info = object.getString("Info");
							String[] day = info.split("，");
							
							day[0] = day[0].substring("今日".length());
							day[1] = day[1].substring("明日".length());
							
							if (day[0].equals("限行"))
							{
								today.setText("限行");
								today.setTextColor(0xfffff200);
							}
							else
							{
								today.setText("不限");
								today.setTextColor(0xffffffff);
							}
							
							if (day[1].equals("限行"))
							{
								tomorrow.setText("限行");
								tomorrow.setTextColor(0xfffff200);
							}
							else
							{
								tomorrow.setText("不限");
								tomorrow.setTextColor(0xffffffff);
							}
							
							layout.setVisibility(View.VISIBLE);
						}
					}
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				// 使用布局定义项
				convertView = inflater.inflate(R.layout.layout_gallery_violate_item_add, 
						parent, false);
				
				// 根据位置设置指示
				LinearLayout layout_index = 
					(LinearLayout)convertView.findViewById(R.id.layout_gallery_violate_index);
				
				// 移除以前所有子节点
				layout_index.removeAllViews();
				
				int wd = Constant.dip2px(inflater.getContext(), 5);
				int mg = Constant.dip2px(inflater.getContext(), 2);
				
				for(int i=0;i<list.size();i++)
				{
					ImageView img = new ImageView(inflater.getContext());
					LinearLayout.LayoutParams lp = 
						new LinearLayout.LayoutParams(wd, wd);
					lp.setMargins(mg, mg, mg, mg);
					img.setLayoutParams(lp);
					
					if (i == position)
					{ 
						img.setBackgroundResource(R.drawable.image_gallery_violate_index_hd);
					}
					else
					{
						img.setBackgroundResource(R.drawable.image_gallery_violate_index);
					}
					
					layout_index.addView(img);
				}
				
				// On the add page the license button starts AddCarActivity in add mode (FLAG true)
				// from the MmsPlayerActivity host, so the result returns to that screen.
				Button license =
					(Button)convertView.findViewById(R.id.button_gallery_violate_license);
				license.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View view) 
					{
						MmsPlayerActivity context = (MmsPlayerActivity)inflater.getContext();
						
						Intent intent = new Intent(context, AddCarActivity.class);
						intent.putExtra("FLAG", true);
						
						context.startActivityForResult(intent, Constant.REQUEST_CAR_ADD);
					}
				});
			}
		}
		
		return convertView;
	}
	
	/**
	 * Opens AddCarActivity in edit mode (FLAG false) for the captured license, with a result
	 * expected under REQUEST_CAR_ADD.
	 */
	private final class ViolateCarEdit implements View.OnClickListener
	{
		private Context context;;
		private String license;
		
		public ViolateCarEdit(Context context, String license) 
		{
			this.context = context;
			this.license = license;
		}

		public void onClick(View view) 
		{
			Intent intent = new Intent(context, AddCarActivity.class);
			intent.putExtra("FLAG", false);
			intent.putExtra("LICENSE", license);
			
			((Activity)context).startActivityForResult(intent, Constant.REQUEST_CAR_ADD);
		}
	}
	
	private final class ViolateClick implements View.OnClickListener
	{
		private Context context;;
		private String license;
		private TextView view;
		
		public ViolateClick(Context context, String license, TextView view) 
		{
			this.context = context;
			this.license = license;
			this.view = view;
		}

		public void onClick(View v) 
		{
			Intent intent = new Intent(context, ViolateActivity.class);
			intent.putExtra("LICENSE", license);
			
			// Stores this page's count text view in a static field of MmsPlayerActivity before
			// opening ViolateActivity, where other code can reach the tapped car's count view.
			MmsPlayerActivity.TEXT_SELECTED_VIOLATE_COUNT = view;
			((Activity)context).startActivity(intent);
		}
	}
}
