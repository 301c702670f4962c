/*
 * Persists cars in one SharedPreferences file, keyed by license with a small JSON object as the
 * value. It returns them as license arrays for CarActivity or as CarItem lists for the carousel. A
 * single shared instance keeps the context from the first getInstance call.
 */
package com.fm1039.assistant.zb;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class CarManager 
{
	private static final String FILE_CAR_LIST = "car_list";
	
	private static CarManager manager = null;
	private Context context = null;
	
	/**
	 * The context passed by the first caller is kept for all later reads and writes; contexts
	 * passed later are ignored.
	 */
	public static CarManager getInstance(Context context)
	{
		if (manager == null)
		{
			manager = new CarManager(context);
		}
		
		return manager;
	}
	
	private CarManager(Context context)
	{
		this.context = context;
	}

	public String[] getCarList()
	{
		Object[] keys = context.getSharedPreferences(FILE_CAR_LIST, 0).
			getAll().keySet().toArray();
		String[] list = new String[keys.length];
		
		for(int i=0;i<keys.length;i++)
		{
			list[i] = keys[i].toString();
		}
		
		return list;
	}
	
	public String getCar(String license)
	{
		SharedPreferences pref = 
			context.getSharedPreferences(FILE_CAR_LIST, 0);
		
		// Returns an empty string when the license is not stored.
		return pref.getString(license, "");
	}
	
	public void remove(String license)
	{
		SharedPreferences pref = context.getSharedPreferences(FILE_CAR_LIST, 0);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.remove(license);
		editor.commit();
	}
	
	public boolean save(String position, String license, String engine, String type)
	{
		SharedPreferences pref = context.getSharedPreferences(FILE_CAR_LIST, 0);
		SharedPreferences.Editor editor = pref.edit();
		
		// Entries are keyed by license, so saving an existing license overwrites its entry instead
		// of adding a duplicate; the values are inserted into the JSON text as given.
		editor.putString(license,
				String.format("{\"position\":\"%s\",\"license\":\"%s\",\"engine\":\"%s\",\"type\":\"%s\"}",
						position, license, engine, type));
		
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}
	
	public ArrayList<CarItem> getCarItemList()
	{
		ArrayList<CarItem> list = new ArrayList<CarItem>();
		Object[] cars = context.getSharedPreferences(FILE_CAR_LIST, 0).
			getAll().values().toArray();
		if (cars.length > 0)
		{
			for(int i=0;i<cars.length;i++)
			{
				list.add(new CarItem(context, cars[i].toString(), true));
			}
		}
		
		// The add-a-car placeholder is always appended last, so with no stored cars the list still
		// holds exactly one item.
		list.add(new CarItem(context, "", false));
		
		return list;
	}
}
