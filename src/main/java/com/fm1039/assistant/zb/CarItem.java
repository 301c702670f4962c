/*
 * Holds one entry of the car carousel: either a stored car parsed from its JSON string, or a
 * placeholder (isCar false) that stands for the add-a-car slot. The count, day and icon fields
 * start empty and are filled in later by CarItemAdapter. That adapter treats an empty count or day
 * as not yet fetched.
 */
package com.fm1039.assistant.zb;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;

final class CarItem 
{
	private boolean isCar = true;
	private String position = "";
	private String license = "";
	private String engine = "";
	private String type = "";
	private Bitmap icon = null;
	private String count = "";
	private String day = "";
	
	public CarItem(Context context, String item, boolean isCar)
	{
		this.isCar = isCar;
		
		if (this.isCar)
		{
			// Fields are read in order, so a parse failure leaves the failing field and all later
			// ones as empty strings instead of throwing.
			try
			{
				JSONObject car = new JSONObject(item);
				position = car.getString("position");
				license = car.getString("license");
				engine = car.getString("engine");
				type = car.getString("type");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public boolean isCar() 
	{
		return isCar;
	}

	public String getPosition() 
	{
		return position;
	}

	public String getLicense() 
	{
		return license;
	}

	public String getEngine() 
	{
		return engine;
	}

	public String getType() 
	{
		return type;
	}

	public Bitmap getIcon() 
	{
		return icon;
	}

	public void setIcon(Bitmap icon) 
	{
		this.icon = icon;
	}

	public String getCount() 
	{
		return count;
	}

	public void setCount(String count) 
	{
		this.count = count;
	}

	public String getDay() 
	{
		return day;
	}

	public void setDay(String day) 
	{
		this.day = day;
	}
}
