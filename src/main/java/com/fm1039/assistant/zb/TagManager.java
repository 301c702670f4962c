/*
 * Keeps a most-recently-used list of tags and the currently chosen tag in one SharedPreferences
 * file, reached through a single lazily created instance. save moves the given tag to the front of
 * a comma-joined list, removing any earlier copy, and records it as the current tag. load returns
 * the current tag, and getList splits the stored list back into entries, so a tag that itself
 * contains a comma comes back as several entries.
 */
package com.fm1039.assistant.zb;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class TagManager {

	private static TagManager manager;
	private Context context;

	/**
	 * Not synchronized; the first call creates the instance, and the Context given then is kept
	 * for every later call, so later contexts are ignored.
	 */
	public static TagManager getInstance(Context context) {
		if (manager == null) {
			manager = new TagManager(context);
		}
		return manager;
	}

	private TagManager(Context context) {
		this.context = context;
	}

	private static final String TAG_FILE = "tag_list_custom";
	private static final String TAG_KEY = "tag_custom";
	private static final String LIST_KEY = "list_custom";

	/**
	 * Returns an empty string until save has been called at least once.
	 */
	public String load() {
		SharedPreferences shared = context.getSharedPreferences(TAG_FILE, 0);
		return shared.getString(TAG_KEY, "");
	}

	public void save(String tag) {

		SharedPreferences shared = context.getSharedPreferences(TAG_FILE, 0);
		SharedPreferences.Editor editor = shared.edit();

		String list = shared.getString(LIST_KEY, "");
		ArrayList<String> array = null;
		// An empty stored list means this is the first save, so the list becomes just this tag.
		if (list.length() != 0) {

			array = new ArrayList<String>();
			String[] items = list.split(",");
			for (int i = 0; i < items.length; i++) {
				array.add(items[i]);
			}
			int index;
			// Example: stored "a,b,c" and save("b") removes b to give [a,c], then inserts it at
			// the front to give [b,a,c], written back as "b,a,c".
			if ((index = array.indexOf(tag)) != -1) {
				array.remove(index);
			}
			array.add(0, tag);

			// The first element is appended without a comma, so the joined text has no leading
			// separator.
			StringBuilder joined = new StringBuilder();
			joined.append(array.get(0));
			
			for (int i = 1; i < array.size(); i++)
				joined.append(String.format(",%s", array.get(i)));
			
			editor.putString(LIST_KEY, joined.toString());

		} else {
			editor.putString(LIST_KEY, tag);
		}
		editor.putString(TAG_KEY, tag);
		editor.commit();

	}
	
	public ArrayList<String> getList() {
		
		ArrayList<String> array = new ArrayList<String>();
		SharedPreferences shared = context.getSharedPreferences(TAG_FILE, 0);
		String list = shared.getString(LIST_KEY, "");
		
		// A blank or whitespace-only list yields an empty result instead of a single empty entry.
		if (list.trim().length() > 0) {
			
			String[] items = list.split(",");
			for (int i = 0; i < items.length; i++) {
				array.add(items[i]);
			}
			
		}
		
		return array;
		
	}

}
