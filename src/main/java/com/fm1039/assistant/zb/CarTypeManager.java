/*
 * Caches a car-type catalogue, received as a JSON string, in three SharedPreferences files and
 * serves it back. save splits one response into three parts: the raw JSON tree, an image URL
 * template and a flat id-to-name map. load rebuilds the nested CarType list from the stored tree,
 * getName reads the flat map, and loadIcon fills in the template to download one icon. isEmpty
 * checks only the image template, so it reports data as present after any save whose status was
 * true.
 */
package com.fm1039.assistant.zb;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CarTypeManager {
	
	private static final String FILE_CARTYPE_TREE = "cartype_tree";

	private static final String FILE_CARTYPE_LINE = "cartype_line";
	
	private static final String FILE_CARTYPE_IMAGE = "cartype_img";
	
	/**
	 * The tree and image files both store their single value under this key, while the line file
	 * is keyed by type id instead.
	 */
	private static final String KEY = "cartype";
	
	private static CarTypeManager manager;
	
	private Context context;
	
	public static CarTypeManager getInstance(Context context) {
		if (manager == null) {
			manager = new CarTypeManager(context);
		}
		return manager;
	}
	
	private CarTypeManager(Context context) {
		// The application context is kept, so the singleton does not hold on to whichever activity
		// called getInstance first.
		this.context = context.getApplicationContext();
	}
	
	public boolean isEmpty() {
		SharedPreferences shared = context.getSharedPreferences(FILE_CARTYPE_IMAGE, 0);
		String result = shared.getString(KEY, "");
		return result.trim().length() == 0;
	}
	
	/**
	 * If status is false, nothing is put and the earlier cache stays. If anything throws, all
	 * three editors are cleared. The finally block commits either the new values or the clears, so
	 * a failure leaves all three files emptied rather than partly written.
	 */
	public void save(String result) {
		SharedPreferences tree = 
			context.getSharedPreferences(FILE_CARTYPE_TREE, 0);
		SharedPreferences line = 
			context.getSharedPreferences(FILE_CARTYPE_LINE, 0);
		SharedPreferences img = 
			context.getSharedPreferences(FILE_CARTYPE_IMAGE, 0);
		SharedPreferences.Editor etree = tree.edit();
		SharedPreferences.Editor eline = line.edit();
		SharedPreferences.Editor eimg = img.edit();
		try {
			JSONObject object = new JSONObject(result);
			boolean status = object.getBoolean("status");
			if (status) {
				etree.putString(KEY, result);
				String image = object.getString("image");
				eimg.putString(KEY, image);
				JSONArray all = object.getJSONArray("all_type");
				saveItem(all, eline);
			}
		} catch (Exception e) {
			etree.clear();
			eline.clear();
			eimg.clear();
			e.printStackTrace();
		}
		finally {
			etree.commit();
			eline.commit();
			eimg.commit();
		}
	}
	
	/**
	 * Walks the nested all_type array depth-first and stores every node, parent or leaf, under its
	 * id as a string with its URL-decoded name. An id that appears again deeper in the tree
	 * overwrites the earlier name.
	 */
	private void saveItem(JSONArray list, SharedPreferences.Editor editor) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			editor.putString(
				String.valueOf(item.getInt("id")), 
				URLDecoder.decode(item.getString("name")));
			if (!item.isNull("list")) {
				saveItem(item.getJSONArray("list"), editor);
			}
		}
	}
	
	/**
	 * Returns an empty list, never null, when nothing is cached or the stored tree fails to parse.
	 */
	public ArrayList<CarType> load() {
		ArrayList<CarType> list = new ArrayList<CarType>();
		if (!isEmpty()) {
			SharedPreferences shared = 
				context.getSharedPreferences(FILE_CARTYPE_TREE, 0);
			try {
				JSONObject object = 
					new JSONObject(shared.getString(KEY, ""));
				JSONArray array = object.getJSONArray("all_type");
				loadItem(array, list);
			} catch (Exception e) {
				list.clear();
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Each node's children are appended recursively into that node's own list, which mirrors the
	 * JSON nesting.
	 */
	private void loadItem(JSONArray array, ArrayList<CarType> list) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			CarType type = new CarType(
					item.getInt("id"), 
					URLDecoder.decode(item.getString("name")));
			list.add(type);
			if (!item.isNull("list")) {
				loadItem(item.getJSONArray("list"), type.getList());
			}
		}
	}
	
	public Bitmap loadIcon(String id) {
		SharedPreferences shared = 
			context.getSharedPreferences(FILE_CARTYPE_IMAGE, 0);
		// Every "*" in the cached template is replaced by the id. With no template cached, the
		// string is empty, the URL constructor throws, and null is returned.
		String url = shared.getString(KEY, "").replace("*", id);
		Bitmap bitmap = null;
		try {
			// This is a blocking network read on the calling thread.
			InputStream in = new URL(url).openStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}
	
	public String getName(String id) {
		SharedPreferences shared = 
			context.getSharedPreferences(FILE_CARTYPE_LINE, 0);
		// Returns an empty string for an id that is not in the flat map.
		return shared.getString(id, "");
	}
}
