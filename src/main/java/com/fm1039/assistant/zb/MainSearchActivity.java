/*
 * Searches users, broadcasts or topics by keyword and lists the results page by page. A catalog
 * button sets SEARCH_TYPE, binds a new SearchAdapter to the matching result list and resets
 * paging; the search button clears all three lists and requests page 1. loadSearchContent fetches
 * through Api on a background thread. It hands the JSON to the parser chosen by SEARCH_TYPE, which
 * appends rows, stores the total page count and refreshes the adapter. The footer button requests
 * the next page until that count is reached. SearchAdapter also picks its row layout from
 * SEARCH_TYPE, so the type, the bound list and the adapter must change together.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.AsyncImageLoader.ImageCallback;
import com.fm1039.assistant.zb.bean.Label;
import com.fm1039.assistant.zb.engin.PublicDate;
import com.bramelia.MmsPlayerActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainSearchActivity extends Activity {
	private EditText etContent;
	private ListView lvSearch = null;
	/**
	 * Result lists, one per search type. Each SearchAdapter holds one of these lists, and the
	 * parsers append to them directly, so they are cleared in place rather than replaced.
	 */
	private ArrayList<User> users;// 用户信息
	private ArrayList<WeiboActivity.WeiboItem> weibos;// 微博信息
	private ArrayList<Label> labels;// 话题信息
	private InputMethodManager imm;
	/**
	 * Trimmed text of the last accepted search; the footer button reuses it for every further
	 * page.
	 */
	private String keyword;
	private SearchAdapter adapter = null;
	/**
	 * A single voice playback task shared by every broadcast row. Starting playback in any row
	 * stops the previous task, and onPause stops it too.
	 */
	private WeiboActivity.TaskPlaySound playTask = null;// 播放语音
	/**
	 * 1-based number of the last requested page; a new search or a type change resets it to 1.
	 */
	private int page = 1;
	/**
	 * Total pages reported by the last parsed response. While it is 0, before any response or
	 * after a type change, the footer button only shows its toast.
	 */
	private int dataPageCount;
	private ProgressBar pb;
	private View footView;
	private ProgressBar footProgressBar;
	private Button footButtonLoad;
	private Button search_catalog_broadcast;
	private Button search_catalog_user;
	private Button search_catalog_label;
	/**
	 * Read when a request starts, when its result is parsed and whenever a row is drawn. It starts
	 * at 2 to match the user list bound in onCreate and the user button disabled there.
	 */
	private int SEARCH_TYPE = 2;// 1：广播 ；2：用户；3：话题

	/**
	 * Builds the screen in user mode: the adapter is bound to users, and tapping a row opens that
	 * user's timeline.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_search);
		etContent = (EditText) findViewById(R.id.et_search_content);
		lvSearch = (ListView) findViewById(R.id.lv_search_listview);
		pb = (ProgressBar) findViewById(R.id.pb_weibo);
		search_catalog_broadcast = (Button) findViewById(R.id.search_catalog_broadcast);
		search_catalog_user = (Button) findViewById(R.id.search_catalog_user);
		search_catalog_label = (Button) findViewById(R.id.search_catalog_label);
		// The disabled button marks the active tab; changeSearchType keeps exactly one of the
		// three disabled.
		search_catalog_user.setEnabled(false);
		// 构造脚部
		footView = getLayoutInflater().inflate(R.layout.weibo_foot, lvSearch, false);
		footProgressBar = (ProgressBar) footView.findViewById(R.id.pb_weibo_foot_load);
		footButtonLoad = (Button) footView.findViewById(R.id.button_weibo_foot_load);
		footButtonLoad.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Worked example: with dataPageCount 3 and page 1, two clicks load pages 2 and 3.
				// A third click only shows the toast, since 3 < 3 fails.
				if (page < dataPageCount) {
					page++;
					// The page size is fixed at 10. Like the page number, it is passed as a string
					// because the task takes String parameters.
					loadSearchContent(keyword, "10", page + "");
				} else {
					Toast.makeText(getApplicationContext(), "没了，就这些了", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Added as a non-selectable footer, so taps on it do not reach the item click listener. On
		// older platform versions a footer must be added before setAdapter.
		lvSearch.addFooterView(footView, null, false);
		// 加载adapter
		users = new ArrayList<User>();
		adapter = new SearchAdapter(this, users);
		lvSearch.setAdapter(adapter);
		lvSearch.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes users directly, because the footer is the only extra view
				// and it sits after all data rows.
				User fUser = users.get(position);
				Intent intent = new Intent(MainSearchActivity.this, WeiboOfUserActivity.class);
				// The timeline screen receives the user's id, face URL and nickname through these
				// three extras.
				intent.putExtra("WEIBO_USER_ID", fUser.getUid());
				intent.putExtra("WEIBO_USER_FACE", fUser.getFaceUri());
				intent.putExtra("WEIBO_USER_NICKNAME", fUser.getUsername());
				startActivity(intent);
			}
		});
		weibos = new ArrayList<WeiboActivity.WeiboItem>();
		labels = new ArrayList<Label>();
		// 控制显示键盘
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Shows the soft keyboard when the search box gains focus and hides it when focus is lost.
		// The search button clears focus, which closes the keyboard before the results arrive.
		etContent.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					imm.showSoftInput(v, 0);
				} else {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
	}

	/**
	 * Handles the search button and the three catalog buttons by view id. Switching type rebinds
	 * the adapter and the item listener but does not fetch anything, so the list shows whatever
	 * that type's list already holds until the next search.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_main_search:
			// All three lists are cleared, so results for a new keyword never mix with older ones
			// in any tab.
			users.clear();
			weibos.clear();
			labels.clear();
			page = 1;
			// Clearing focus fires the focus listener, which hides the keyboard.
			etContent.clearFocus();
			keyword = etContent.getText().toString().trim();
			// Input that is empty after trimming is rejected with a toast asking for text, and the
			// lists stay cleared.
			if (TextUtils.isEmpty(keyword)) {
				Toast.makeText(getApplicationContext(), "搜索为空哦", Toast.LENGTH_SHORT).show();
			} else {
				loadSearchContent(keyword, "10", page + "");
			}

			break;
		case R.id.search_catalog_broadcast:
			changeSearchType(search_catalog_broadcast);
			SEARCH_TYPE = 1;
			// A new adapter is needed because SearchAdapter keeps a fixed list reference. The
			// click listener is replaced too, so that positions index the list now on screen.
			adapter = new SearchAdapter(this, weibos);
			lvSearch.setAdapter(adapter);
			lvSearch.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					WeiboActivity.WeiboItem item = weibos.get(position);
					Intent intent = new Intent(MainSearchActivity.this, WeiboDetailsActivity.class);
					Bundle bundle = new Bundle();
					// The whole item is passed as a Parcelable under WEIBO_ITEM, so WeiboItem must
					// implement Parcelable.
					bundle.putParcelable("WEIBO_ITEM", item);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			break;
		case R.id.search_catalog_user:
			changeSearchType(search_catalog_user);
			SEARCH_TYPE = 2;
			adapter = new SearchAdapter(this, users);
			lvSearch.setAdapter(adapter);
			lvSearch.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					User fUser = users.get(position);
					Intent intent = new Intent(MainSearchActivity.this, WeiboOfUserActivity.class);
					intent.putExtra("WEIBO_USER_ID", fUser.getUid());
					intent.putExtra("WEIBO_USER_FACE", fUser.getFaceUri());
					intent.putExtra("WEIBO_USER_NICKNAME", fUser.getUsername());
					startActivity(intent);
				}
			});
			break;
		case R.id.search_catalog_label:
			changeSearchType(search_catalog_label);
			SEARCH_TYPE = 3;
			adapter = new SearchAdapter(this, labels);
			lvSearch.setAdapter(adapter);
			lvSearch.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent weiboIntent = new Intent(MainSearchActivity.this, WeiboActivity.class);
					// Opens the broadcast stream for the tapped topic, identified by its trimmed
					// name.
					weiboIntent.putExtra("WEIBO_TAG", labels.get(position).getLabelName().trim());
					weiboIntent.putExtra("TOPIC_INDEX", -199);
					startActivity(weiboIntent);
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * Resets paging for the newly chosen type. Only the pressed button is disabled and the other
	 * two are enabled, so the disabled one marks the current tab. Setting dataPageCount to 0
	 * blocks the footer from loading more until a new response arrives.
	 */
	private void changeSearchType(Button btn) {
		page = 1;
		dataPageCount = 0;
		if (btn == search_catalog_broadcast) {
			search_catalog_broadcast.setEnabled(false);
		} else {
			search_catalog_broadcast.setEnabled(true);
		}
		if (btn == search_catalog_user) {
			search_catalog_user.setEnabled(false);
		} else {
			search_catalog_user.setEnabled(true);
		}
		if (btn == search_catalog_label) {
			search_catalog_label.setEnabled(false);
		} else {
			search_catalog_label.setEnabled(true);
		}
	}

	// 加载搜索内容
	private void loadSearchContent(String keyword, String count, String page) {
		// The three arguments arrive as params[0], params[1] and params[2] (keyword, count, page)
		// and go unchanged into the Api call picked by SEARCH_TYPE.
		new AsyncTask<String, Void, String>() {
			protected String doInBackground(String... params) {
				// If SEARCH_TYPE is outside 1 to 3, no request is made, and the switch in
				// onPostExecute calls no parser either.
				String data = "";
				switch (SEARCH_TYPE) {
				case 1:
					// 广播
					data = Api.getSearchBroadcast(params[0], params[1], params[2]);
					break;
				case 2:
					// 用户
					data = Api.getSearchUser(params[0], params[1], params[2]);
					break;
				case 3:
					// 话题
					data = Api.getSearchLabel(params[0], params[1], params[2]);
					break;
				}
				return data;
			}

			protected void onPreExecute() {
				super.onPreExecute();
				// The load button is hidden and disabled while a request runs, so the footer
				// cannot start a second page request before this one finishes.
				footProgressBar.setVisibility(View.VISIBLE);
				footButtonLoad.setVisibility(View.INVISIBLE);
				footButtonLoad.setEnabled(false);
			};

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// SEARCH_TYPE is read again here, on the UI thread, to pick the parser that
				// matches the response.
				switch (SEARCH_TYPE) {
				case 1:
					// 广播
					parserSearchBroadCast(result);
					break;
				case 2:
					// 用户
					parserSearchUser(result);
					break;
				case 3:
					// 话题
					parserSearchLabel(result);
					break;
				}
				// The button is restored once parsing returns. The parsers catch JSONException
				// themselves, so a malformed response still reaches this point.
				footProgressBar.setVisibility(View.INVISIBLE);
				footButtonLoad.setVisibility(View.VISIBLE);
				footButtonLoad.setEnabled(true);
			};
		}.execute(new String[] { keyword, count, page });
	}

	// 解析用户列表
	private void parserSearchUser(String result) {
		// Takes the total page count from page_arr, where the other two parsers use page. If
		// page_arr is missing, dataPageCount keeps its previous value; if total_page is missing,
		// it becomes 0.
		try {
			JSONObject object = new JSONObject(result);
			// 解析页数信息
			if (object.has("page_arr")) {
				JSONObject page = object.getJSONObject("page_arr");
				if (page.has("total_page")) {
					// getInt throws JSONException for a value that is not numeric, which ends
					// parsing and leads to the not-found toast.
					dataPageCount = page.getInt("total_page");
				} else {
					dataPageCount = 0;
				}
			}

			if (object.has("member_list")) {
				JSONArray member_list = object.getJSONArray("member_list");
				if (member_list.length() > 0) {
					for (int i = 0; i < member_list.length(); i++) {
						JSONObject item = member_list.getJSONObject(i);
						// username, uid, face and city are required, and a missing one throws and
						// ends the loop. The other fields are optional and default to an empty
						// string.
						User user = new User(item.getString("username"), item.getString("uid"), item
								.getString("face"), item.has("gender") ? item.getString("gender") : "", item
								.getString("city"), item.has("topic_count") ? item.getString("topic_count") : "", item
								.has("follow_count") ? item.getString("follow_count") : "", item.has("fans_count") ? item
								.getString("fans_count") : "", item.has("signature") ? item.getString("signature") : "",
								item.has("level") ? item.getString("level") : "", item.has("credits") ? item
										.getString("credits") : "");
						users.add(user);
					}
					// The adapter is refreshed once, after the whole page is appended. Page 2
					// lands below page 1 because the list is cleared only by the search button.
					adapter.notifyDataSetChanged();
				} else {
					// An empty array and a missing member_list key give the same toast as a parse
					// error: no user matched, try another name.
					Toast.makeText(getApplicationContext(), "没有搜索到这个用户名，请换一个试试", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), "没有搜索到这个用户名，请换一个试试", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "没有搜索到这个用户名，请换一个试试", Toast.LENGTH_SHORT).show();
		}
	}

	// 解析微博列表
	private void parserSearchBroadCast(String response) {
		// Reused for each item; each value is trimmed, or left empty when the field is null or
		// missing, since isNull covers both cases.
		String laitude;
		String longitude;
		String lktype;
		try {
			JSONObject object = new JSONObject(response);
			// 解析页数信息
			if (object.has("page")) {
				JSONObject page = object.getJSONObject("page");
				if (page.has("total_page")) {
					dataPageCount = page.getInt("total_page");
				} else {
					dataPageCount = 0;
				}
			}

			if (object.has("list")) {
				JSONArray broadcasts = object.getJSONArray("list");
				if (broadcasts.length() > 0) {
					for (int i = 0; i < broadcasts.length(); i++) {
						JSONObject item = broadcasts.getJSONObject(i);
						// 解析路况信息
						laitude = item.isNull("latitude") ? "" : item.getString("latitude").trim();
						longitude = item.isNull("longitude") ? "" : item.getString("longitude").trim();
						lktype = item.isNull("lktype") ? "" : item.getString("lktype").trim();
						String roadStuation = "";// 路况状态
						String colour = "";// 颜色编码
						// lktype 1, 2 and 3 map to the status words smooth, slow and congested,
						// each with a hex colour for the map label. Any other value leaves both
						// empty.
						if ("1".equals(lktype)) {
							roadStuation = "畅通";
							colour = "0x02ae0a";
						} else if ("2".equals(lktype)) {
							roadStuation = "缓慢";
							colour = "0xffae00";
						} else if ("3".equals(lktype)) {
							roadStuation = "拥堵";
							colour = "0xff0000";
						}
						// 解析地图和图片
						if (!item.isNull("image_list")) {
							// Only the entry under the first name returned by names() is used; its
							// image and image_big give the thumbnail and full-size URLs.
							JSONObject imageList = item.getJSONObject("image_list");
							String image_url = imageList.getJSONObject(imageList.names().getString(0)).getString(
									"image").trim();
							String image_big_url = imageList.getJSONObject(imageList.names().getString(0)).getString(
									"image_big").trim();

							// The two branches differ only in the two image URLs, which are empty
							// when image_list is null or absent. The static map URL is built only
							// when latitude is non-empty, with longitude before latitude in
							// center, markers and labels. Example: latitude 31.2, longitude 121.4
							// and lktype 3 give center=121.4,31.2 and a label styled with the
							// congested word and its colour code.
							weibos.add(new WeiboActivity.WeiboItem(
									item.getString("tid").trim(),
									item.getString("uid").trim(),
									item.isNull("face") ? "" : item.getString("face").trim(),
									item.getString("username"),
									item.getString("dateline"),
									item.getString("content"),
									item.getString("raw_content"),
									image_url,
									image_big_url,
									item.getString("from_string"),
									item.getString("replys"),
									item.getString("musicid"),
									item.isNull("MusicUrl") ? "" : item.getString("MusicUrl"),
									TextUtils.isEmpty(laitude) ? "" : new StringBuilder()
											.append("http://api.map.baidu.com/staticimage?center=").append(longitude)
											.append(",").append(laitude).append("&markers=").append(longitude).append(",")
											.append(laitude)
											.append("&zoom=14&markerStyles=m,Y,0xFF0000&width=120&height=70&labels=")
											.append(longitude).append(",").append(laitude).append("&labelStyles=")
											.append(roadStuation).append(",1,12,").append(colour).append(",0xffffff,1")
											.toString(), laitude, longitude, lktype,
									item.isNull("lkdescription") ? "" : item.getString("lkdescription").trim(), "",
									item.has("timelong") ? item.get("timelong").toString() : ""));
						} else {
							weibos.add(new WeiboActivity.WeiboItem(
									item.getString("tid").trim(),
									item.getString("uid").trim(),
									item.isNull("face") ? "" : item.getString("face").trim(),
									item.getString("username"),
									item.getString("dateline"),
									item.getString("content"),
									item.getString("raw_content"),
									"",
									"",
									item.getString("from_string"),
									item.getString("replys"),
									item.getString("musicid"),
									item.isNull("MusicUrl") ? "" : item.getString("MusicUrl"),
									TextUtils.isEmpty(laitude) ? "" : new StringBuilder()
											.append("http://api.map.baidu.com/staticimage?center=").append(longitude)
											.append(",").append(laitude).append("&markers=").append(longitude).append(",")
											.append(laitude)
											.append("&zoom=14&markerStyles=m,Y,0xFF0000&width=120&height=70&labels=")
											.append(longitude).append(",").append(laitude).append("&labelStyles=")
											.append(roadStuation).append(",1,12,").append(colour).append(",0xffffff,1")
											.toString(), laitude, longitude, lktype,
									item.isNull("lkdescription") ? "" : item.getString("lkdescription").trim(), "",
									item.has("timelong") ? item.get("timelong").toString() : ""));
						}
					}
					// The adapter is refreshed once per page. A required field that is missing,
					// such as tid or content, throws before this line.
					adapter.notifyDataSetChanged();
				} else {
					// The toast tells the user that no broadcast matched and suggests trying
					// another keyword.
					Toast.makeText(getApplicationContext(), "没有搜索到这个微博哦，请换一个试试", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), "没有搜索到这个微博哦，请换一个试试", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "没有搜索到这个微博哦，请换一个试试", Toast.LENGTH_SHORT).show();
		}
	}

	// 解析话题列表
	private void parserSearchLabel(String response) {
		// Uses the same paging scheme as broadcasts. Each label needs an id, a name and an integer
		// topic_count; a missing or non-integer field ends parsing with the toast.
		try {
			JSONObject object = new JSONObject(response);
			// 解析页数信息
			if (object.has("page")) {
				JSONObject page = object.getJSONObject("page");
				if (page.has("total_page")) {
					dataPageCount = page.getInt("total_page");
				} else {
					dataPageCount = 0;
				}
			}

			if (object.has("list")) {
				JSONArray searchLabels = object.getJSONArray("list");
				if (searchLabels.length() > 0) {
					for (int i = 0; i < searchLabels.length(); i++) {
						JSONObject item = searchLabels.getJSONObject(i);
						Label label = new Label(item.getString("id"), item.getString("name"), item
								.getInt("topic_count"));
						labels.add(label);
					}
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(getApplicationContext(), "没有搜索到这个话题，请换一个试试", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), "没有搜索到这个用话题，请换一个试试", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "没有搜索到这个用话题，请换一个试试", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reports the pause to the statistics service and stops any voice playback, so audio does not
	 * continue after the screen is left.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		if (playTask != null) {
			playTask.stop();
			playTask = null;
		}
	}

	/**
	 * An adapter over whichever raw result list it was built with. getView casts items according
	 * to the current SEARCH_TYPE, so the list must be the one matching that type. Each call
	 * inflates a fresh row and does not reuse convertView.
	 */
	class SearchAdapter extends BaseAdapter {
		private Context context;
		private ArrayList list;
		/**
		 * Scratch field for the bitmap returned by the most recent loadBitmap call, reused by
		 * every image load in a broadcast row.
		 */
		Bitmap pic = null;

		public SearchAdapter(Context context, ArrayList list) {
			this.context = context;
			this.list = list;
		}

		public int getCount() {
			return this.list.size();
		}

		public Object getItem(int position) {
			return this.list.get(position);
		}

		/**
		 * The position doubles as the row id.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View relationView = null;
			switch (SEARCH_TYPE) {
			case 1:
				// 微博
				final WeiboActivity.WeiboItem item = (WeiboActivity.WeiboItem) list.get(position);
				relationView = View.inflate(context, R.layout.layout_weibo_item, null);
				// app
				App app = (App) getApplication();
				// 头像设置
				final ImageView imageFace = (ImageView) relationView.findViewById(R.id.image_weibo_face);
				// Both outcomes of loadBitmap are handled: a non-null return is shown at once, and
				// the callback sets the image whenever it fires.
				pic = app.IMAGE_LOADER.loadBitmap(item.getImageFace(), new ImageCallback() {
					public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
						imageFace.setImageBitmap(imageBitmap);
					}
				});
				if (pic != null) {
					imageFace.setImageBitmap(pic);
				}
				// Tapping the avatar opens the poster's timeline with the same three extras that
				// the user list uses.
				imageFace.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(context, WeiboOfUserActivity.class);
						intent.putExtra("WEIBO_USER_ID", item.getUID());
						intent.putExtra("WEIBO_USER_FACE", item.getImageFace());
						intent.putExtra("WEIBO_USER_NICKNAME", item.getNickName());
						context.startActivity(intent);
					}
				});

				// 昵称
				TextView nickname = (TextView) relationView.findViewById(R.id.text_weibo_nickname);
				nickname.setText(item.getNickName());

				// 发布时间
				TextView dateline = (TextView) relationView.findViewById(R.id.text_weibo_dateline);
				dateline.setText(item.getDateLine());

				// 消息内容
				TextView content = (TextView) relationView.findViewById(R.id.text_weibo_content);
				String tempContent = item.getRawContent();
				// Cuts the text at a location link, matched with either a full-width or an ASCII
				// colon after the word for location. Only text with no such link goes through
				// PublicDate.replaceTextToFace.
				int tempContentIndex = tempContent.indexOf("位置：http://t.station.example/index.php?mod=plugin&plugin=map:map&q=");
				if (tempContentIndex != -1) {
					content.setText(tempContent.substring(0, tempContentIndex));
				} else {
					tempContentIndex = tempContent.indexOf("位置:http://t.station.example/index.php?mod=plugin&plugin=map:map&q=");
					if (tempContentIndex != -1) {
						content.setText(tempContent.substring(0, tempContentIndex));
					} else {
						content.setText(PublicDate.replaceTextToFace(context, tempContent));
					}
				}

				// 路况
				if (item.getMapUrl().trim().length() > 0) {
					final ImageView imageMap = (ImageView) relationView.findViewById(R.id.image_weibo_map_pic);
					pic = app.IMAGE_LOADER.loadBitmap(item.getMapUrl(), new ImageCallback() {
						public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
							imageMap.setImageBitmap(imageBitmap);
							imageMap.setVisibility(View.VISIBLE);
						}
					});
					if (pic != null) {
						imageMap.setImageBitmap(pic);
						imageMap.setVisibility(View.VISIBLE);
					}

					imageMap.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(context, TrafficMapSingleActivity.class);
							intent.putExtra("WEIBO_ITEM", item);
							context.startActivity(intent);
						}
					});
				}

				// 微博内图片
				final ImageView image = (ImageView) relationView.findViewById(R.id.image_weibo_pic);
				// The post image becomes visible and clickable only once a bitmap is available. A
				// tap opens the large-picture screen with both the full-size and the small URL.
				pic = app.IMAGE_LOADER.loadBitmap(item.getImage(), new ImageCallback() {
					public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
						image.setImageBitmap(imageBitmap);
						image.setVisibility(View.VISIBLE);
						image.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent(context, BigPicActivity.class);
								intent.putExtra("WEIBO_IMAGE_URL", item.getImageBig());
								intent.putExtra("WEIBO_IMAGE_URL_SMALL", item.getImage());
								context.startActivity(intent);
							}
						});
					}
				});
				if (pic != null) {
					image.setImageBitmap(pic);
					image.setVisibility(View.VISIBLE);
					image.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(context, BigPicActivity.class);
							intent.putExtra("WEIBO_IMAGE_URL", item.getImageBig());
							intent.putExtra("WEIBO_IMAGE_URL_SMALL", item.getImage());
							context.startActivity(intent);
						}
					});
				}

				// 播放语音
				final Button playStart = (Button) relationView.findViewById(R.id.button_weibo_sound_play_start);
				final Button playStop = (Button) relationView.findViewById(R.id.button_weibo_sound_play_stop);
				// Both buttons show the voice length taken from timelong, followed by a trailing
				// mark.
				playStart.setText(item.getmTimeLong() + "”");
				playStop.setText(item.getmTimeLong() + "”");
				// These touch listeners only swap the pressed and released backgrounds. They
				// return false so that the click listeners still fire.
				playStart.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_start_hd);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_start);
							break;
						}
						return false;
					}
				});
				playStop.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// The stop button doubles as a loading indicator: its pressed and
							// released backgrounds depend on whether the shared playTask is still
							// loading.
							if (playTask != null && playTask.isLoading()) {
								v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_load_hd);
							} else {
								v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_stop_hd);
							}
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							if (playTask != null && playTask.isLoading()) {
								v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_load);
							} else {
								v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_stop);
							}
							break;
						}
						return false;
					}
				});

				playStart.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Playback is refused while the audio broadcast player is playing, and a
						// toast asks the user to stop it first. Otherwise any earlier task,
						// possibly from another row, is stopped, so only one voice plays at a
						// time.
						if (MmsPlayerActivity.INSTANCE.player.isPlaying()) {
							Toast.makeText(context, "播放语音前，请先停止音频广播", Toast.LENGTH_SHORT).show();
						} else {
							if (playTask != null) {
								playTask.stop();
								playTask = null;
							}
							playTask = new WeiboActivity.TaskPlaySound(context, item.getMusicUrl(), playStart, playStop);
							playTask.execute();
							playStart.setVisibility(View.GONE);
							playStop.setVisibility(View.VISIBLE);
							// The stop button shows the loading background until the task changes
							// it.
							playStop.setBackgroundResource(R.drawable.image_button_weibo_sound_play_load);
						}
					}
				});

				playStop.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Stops the shared task, whichever row started it, and swaps this row back
						// to its start button.
						if (playTask != null) {
							playTask.stop();
							playTask = null;
						}
						playStart.setVisibility(View.VISIBLE);
						playStop.setVisibility(View.GONE);
					}
				});

				// With musicid 0, both buttons stay hidden. Any other value shows only the start
				// button.
				playStart.setVisibility(View.GONE);
				playStop.setVisibility(View.GONE);
				if (!item.getMusicID().equalsIgnoreCase("0")) {
					playStart.setVisibility(View.VISIBLE);
					playStop.setVisibility(View.GONE);
				}

				// 来自
				TextView from = (TextView) relationView.findViewById(R.id.text_weibo_from_string);
				from.setText(item.getFromString());

				// 评论
				Button replys = (Button) relationView.findViewById(R.id.button_weibo_replys);
				replys.setText(String.format("评论: %s", item.getReplys()));

				// 添加交通上报信息颜色
				if (item.getLK1() != null && item.getLK1().trim().length() > 0) {
					TextView lk = (TextView) relationView.findViewById(R.id.text_weibo_lk);
					if (item.getLK2() != null && item.getLK2().trim().length() > 0) {
						TextView lk_sg = (TextView) relationView.findViewById(R.id.text_weibo_lk_sg);
						lk_sg.setText(item.getLK2());
						lk_sg.setVisibility(View.VISIBLE);
						relationView.findViewById(R.id.image_weibo_lk_sg).setVisibility(View.VISIBLE);
					}
					lk.setText(String.format("%s", item.getLK1()));
					lk.setVisibility(View.VISIBLE);
					ImageView zt = (ImageView) relationView.findViewById(R.id.image_weibo_lk_zt);
					zt.setVisibility(View.VISIBLE);
					int c = Color.BLACK;
					if (item.getLK1().equalsIgnoreCase("畅通")) {
						c = 0xFF02ae0a;
						zt.setBackgroundResource(R.drawable.image_icon_weibo_lk_ct);
					} else if (item.getLK1().equalsIgnoreCase("缓慢")) {
						c = 0xFFffac01;
						zt.setBackgroundResource(R.drawable.image_icon_weibo_lk_hm);
					} else if (item.getLK1().equalsIgnoreCase("拥堵")) {
						c = Color.RED;
						zt.setBackgroundResource(R.drawable.image_icon_weibo_lk_yd);
					}
					lk.setTextColor(c);
					// The source line and the reply button take the same colour as the status
					// text.
					from.setTextColor(c);
					replys.setTextColor(c);
				} else {
					relationView.findViewById(R.id.text_weibo_split).setVisibility(View.GONE);
				}
				break;
			case 2:
				// 用户
				final User fUser = (User) list.get(position);
				relationView = View.inflate(context, R.layout.c_people_relation_item, null);
				final ImageView imageFaceLabel = (ImageView) relationView.findViewById(R.id.iv_people_face);
				// The face image follows the same immediate-or-callback pattern as the broadcast
				// avatar.
				Bitmap pic = ((App) getApplication()).IMAGE_LOADER.loadBitmap(fUser.getFaceUri(),
						new ImageCallback() {
							public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
								imageFaceLabel.setImageBitmap(imageBitmap);
							}
						});
				if (pic != null) {
					imageFaceLabel.setImageBitmap(pic);
				}
				// 用户昵称
				TextView textName = (TextView) relationView.findViewById(R.id.tv_people_name);
				// 签名
				TextView textSignName = (TextView) relationView.findViewById(R.id.tv_people_sign_name);
				textName.setText(fUser.getName());
				// A blank signature is replaced by a fixed placeholder saying the user left
				// nothing.
				textSignName.setText(TextUtils.isEmpty(fUser.getSignature()) ? "这家伙很懒！什么也没留下。" : fUser.getSignature());
				break;
			case 3:
				// 话题
				final Label label = (Label) list.get(position);
				View labelView = View.inflate(context, R.layout.search_main_label_item, null);
				TextView tvLableName = (TextView) labelView.findViewById(R.id.tv_search_label_name);
				TextView tvCount = (TextView) labelView.findViewById(R.id.tv_search_label_broadcast_count);
				// Topic names are wrapped in # marks, and the count shown is the topic_count read
				// by parserSearchLabel.
				tvLableName.setText("#" + label.getLabelName() + "#");
				tvCount.setText(label.getCount() + "");
				relationView = labelView;
				break;
			}
			return relationView;
		}
	}
}
