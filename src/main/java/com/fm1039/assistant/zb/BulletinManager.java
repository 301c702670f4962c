/*
 * Keeps bulletins in the private "bulletin" preferences file. The file holds the raw JSON under
 * "content", an unread flag under "new", and one key per bulletin id holding that bulletin's JSON.
 * insert rewrites the file from a server response, hasNew and clear read and reset the flag, and
 * getList rebuilds BulletinItem objects from the per-id keys.
 */
package com.fm1039.assistant.zb;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulletinManager {

	private static final String FILE_BULLETIN = "bulletin";
	private static final String KEY_NEW = "new";

	private static BulletinManager manager;

	private Context context;
	
	/**
	 * Created lazily on first call; later calls return the same instance, whatever context they
	 * pass.
	 */
	public static BulletinManager getInstance(Context context) {
		if (manager == null) {
			manager = new BulletinManager(context);
		}
		return manager;
	}
	
	private BulletinManager(Context context) {
		this.context = context;
	}
	
	/**
	 * 检查是否有新的公告
	 */
	public boolean hasNew() {
		SharedPreferences shared = context.getSharedPreferences(FILE_BULLETIN, Context.MODE_PRIVATE);
		return shared.getBoolean(KEY_NEW, false);
	}
	
	public void insert(String bulletin) {
		SharedPreferences shared = context.getSharedPreferences(FILE_BULLETIN, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = shared.edit();
		
		// Skips empty input and input identical to the stored "content", so a repeated fetch does
		// not rewrite storage.
		if (!TextUtils.isEmpty(bulletin) && !bulletin.equals(shared.getString("content", ""))) {
			JSONObject object = null;
			try {
				object = new JSONObject(bulletin);
				if (object.getBoolean("status")) {
					JSONArray array = object.getJSONArray("app_list");
					// Starting from the stored flag keeps an earlier unread marker, and any id not
					// yet stored as a key also sets it.
					boolean isNew = hasNew();
					for (int i = array.length() - 1; i >= 0; i--) {
						String id = array.getJSONObject(i).getString("id");
						if (!shared.contains(id)) {
							isNew = true;
							break;
						}
					}
					// Clearing drops bulletins that are no longer in the list; the flag survives
					// only through isNew.
					edit.clear();
					edit.commit();
					
					edit.putString("content", bulletin);
					if (isNew) {
						edit.putBoolean(KEY_NEW, isNew);
					}
					edit.commit();
					for (int i = array.length() - 1; i >= 0; i--) {
						JSONObject joNews = array.getJSONObject(i);
						String id = joNews.getString("id");
						edit.putString(id, joNews.toString());
						edit.commit();
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 清除新公告标志
	 */
	public void clear() {
		SharedPreferences shared = context.getSharedPreferences(FILE_BULLETIN, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = shared.edit();
		edit.putBoolean(KEY_NEW, false);
		edit.commit();
	}
	
	/**
	 * 列表按id从大到小排序
	 */
	public ArrayList<BulletinItem> getList() {
		SharedPreferences shared = context.getSharedPreferences(FILE_BULLETIN, Context.MODE_PRIVATE);
		
		Object[] keys = shared.getAll().keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			System.out.println(keys[i]);
		}
		ArrayList<BulletinItem> list = new ArrayList<BulletinItem>();
		JSONObject object;
		for (int i = 0; i < keys.length; i++) {
			// "new" holds a boolean, and getString on it would throw ClassCastException, so it is
			// excluded. Entries whose JSON lacks id, content or kstime are dropped by the empty
			// catch.
			if (!keys[i].toString().equalsIgnoreCase(KEY_NEW)) {
				try {
					object = new JSONObject(shared.getString(keys[i].toString(), ""));
					BulletinItem item = new BulletinItem(object.getInt("id"), object.getString("content"), object.getString("kstime"));
					list.add(item);
				} catch (JSONException e) {
				}
			}
		}
		if (!list.isEmpty()) {
			// An ascending sort followed by a reverse puts the largest id first, so ids 3, 7, 5
			// become 3, 5, 7 and then 7, 5, 3.
			Collections.sort(list, new Comparator<BulletinItem>() {
	
				@Override
				public int compare(BulletinItem lhs, BulletinItem rhs) {
					return lhs.getId() < rhs.getId() ? -1 : (lhs.getId() > rhs.getId() ? 1 : 0);
				}
	
			});
			Collections.reverse(list);
		}
		
		return list;
	}
	
}
