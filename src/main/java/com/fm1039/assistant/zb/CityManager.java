/*
 * Keeps a province-to-city tree for the city picker and the stored default city, backed by three
 * SharedPreferences files: the raw JSON list, a flat id-to-name map of cities and the default city
 * id. The first getInstance either parses the cached list at once or fetches it in the background
 * and parses it when the fetch ends. In both paths loadCity then pushes the default city's name
 * and id into the MmsPlayerActivity and starts a weather load for it. The context is kept as given
 * and cast to MmsPlayerActivity, so the first call must pass that activity.
 */
package com.fm1039.assistant.zb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import com.bramelia.MmsPlayerActivity;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityManager {
	
	private static final String FILE_CITY_TREE = "city_tree";

	private static final String FILE_CITY_LINE = "city_line";

	private static final String FILE_CITY_DEF = "city_def";
	
	private static final String KEY = "city";
	
	private static CityManager manager;
	
	/**
	 * loadCity fills this list in place, so callers already holding it see it fill once a
	 * background fetch completes.
	 */
	private ArrayList<City> cityList;
	
	private Context context;
	
	public static CityManager getInstance(Context context) {
		if (manager == null) {
			manager = new CityManager(context);
		}
		return manager;
	}
	
	private CityManager(Context context) {
		this.context = context;
		cityList = new ArrayList<City>();
		// When nothing is cached, cityList stays empty until the background fetch finishes and
		// loadCity runs.
		if (isEmpty()) {
			new TaskLoadCity().execute();
		}
		else {
			loadCity();
		}
	}
	
	public ArrayList<City> getCityList() {
		return cityList;
	}
	
	private boolean isEmpty() {
		SharedPreferences shared = context.getSharedPreferences(FILE_CITY_TREE, 0);
		String result = shared.getString(KEY, "");
		return result.trim().length() == 0;
	}
	
	/**
	 * Returns an empty string when the id is not in the flat map.
	 */
	public String getCityName(String id) {
		SharedPreferences shared = 
			context.getSharedPreferences(FILE_CITY_LINE, 0);
		return shared.getString(id, "");
	}
	
	public void setDefaultCity(String id) {
		SharedPreferences shared = 
			context.getSharedPreferences(FILE_CITY_DEF, 0);
		SharedPreferences.Editor editor = shared.edit();
		editor.putString("city", id);
		editor.commit();
	}
	
	public String getDefaultCity() {
		SharedPreferences shared = 
			context.getSharedPreferences(FILE_CITY_DEF, 0);
		String id = shared.getString("city", "");
		// Returns the stored city's name, not its id, and an empty string when no default has been
		// set.
		return id.equalsIgnoreCase("") ? "" : getCityName(id);
	}
	
	private void loadCity() {
		SharedPreferences shared = context.getSharedPreferences(FILE_CITY_TREE, 0);
		String result = shared.getString(KEY, "");
		try {
			JSONObject object = new JSONObject(result);
			JSONArray province = object.getJSONArray("province");
			for (int i = 0; i < province.length(); i++) {
				JSONObject item = province.getJSONObject(i);
				// Provinces get id -1 and the flag false; cities get their own id and the flag
				// true.
				City parent = new City(-1, 
						URLDecoder.decode(item.getString("name")), false);
				JSONArray cities = item.getJSONArray("city");
				for (int j = 0; j < cities.length(); j++) {
					JSONObject subitem = cities.getJSONObject(j);
					City child = new City(subitem.getInt("id"), 
							URLDecoder.decode(subitem.getString("name")), true);
					parent.getChildList().add(child);
				}
				cityList.add(parent);
			}
		} catch (Exception e) {
			// Any parse error, including an empty cache after a failed fetch, leaves the list
			// empty. The default-city and weather steps below still run.
			cityList.clear();
			e.printStackTrace();
		}

		shared = context.getSharedPreferences(FILE_CITY_DEF, 0);
		String id = shared.getString("city", "");
		// With a stored id, the name comes from the flat map and is empty if the map lacks that
		// id. Without a stored id, a fixed fallback name and id are used and two forecast labels
		// are hidden.
		if (id.trim().length() > 0) {
			shared = context.getSharedPreferences(FILE_CITY_LINE, 0);
			String name = shared.getString(id, "");
			((MmsPlayerActivity)context).buttonReportCity.setText(name);
			((MmsPlayerActivity)context).cityId = id;
		} else {
			((MmsPlayerActivity)context).buttonReportCity.setText("温州");
			((MmsPlayerActivity)context).cityId = "101210701";
			((MmsPlayerActivity)context).textReportTomorrowXX.setVisibility(View.INVISIBLE);
			((MmsPlayerActivity)context).textReportTodayXC.setVisibility(View.INVISIBLE);
		}
		// Weather is requested for whichever city id was set just above.
		new TaskLoadWeather(context).execute(((MmsPlayerActivity)context).cityId);
	}
	
	private final class TaskLoadCity extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread, and the response is cached only when its status is true.
			String result = Api.getCityList();
			try {
				JSONObject object = new JSONObject(result);
				boolean status = object.getBoolean("status");
				if (status) {
					SharedPreferences shared = 
						context.getSharedPreferences(FILE_CITY_TREE, 0);
					SharedPreferences.Editor editor = shared.edit();
					editor.putString(KEY, result);
					editor.commit();
					shared = context.getSharedPreferences(FILE_CITY_LINE, 0);
					editor = shared.edit();
					JSONArray province = object.getJSONArray("province");
					for (int i = 0; i < province.length(); i++) {
						JSONArray cities = province.getJSONObject(i).getJSONArray("city");
						for (int j = 0; j < cities.length(); j++) {
							JSONObject subitem = cities.getJSONObject(j);
							editor.putString(String.valueOf(subitem.getInt("id")), 
									URLDecoder.decode(subitem.getString("name")));
							if (i == 0 && j == 0) {
								String.valueOf(subitem.getInt("id"));
							}
						}
					}
					// The flat map holds cities only, so getCityName returns an empty string for a
					// province.
					editor.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread whether or not the fetch succeeded, so an empty cache ends in
			// an empty cityList.
			loadCity();
		}
		
	}
}
