/*
 * Persists accounts in two private SharedPreferences files. One maps each username to its
 * password, and the other holds the default username under a single key. A lazily created
 * singleton serves every caller. setDefault accepts only listed users, and remove clears the
 * default when its user is deleted. Reads return empty strings rather than null for missing
 * values.
 */
package com.fm1039.assistant.zb;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class AccountManager
{
	private final static String
		FILE_ACCOUNT_DEF = "account_def",
		FILE_ACCOUNT_LIST = "account_list",
		KEY_DEFAULT_ACCOUNT = "default_user";
	/**
	 * The singleton keeps the Context from the first getInstance call, and contexts passed in
	 * later calls are ignored.
	 */
	private static AccountManager manager;
	private Context context;
	public static AccountManager getInstance(Context context)
	{
		if (manager == null)
			manager = new AccountManager(context);
		return manager;
	}
	
	private AccountManager(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Returns {username, password}. The password is looked up only when the default is non-blank.
	 * For example, default "u1" stored with password "p1" gives {"u1","p1"}, and no default gives
	 * {"",""}.
	 */
	public String[] getDefaultAccount()
	{
		SharedPreferences sp = context.getSharedPreferences(FILE_ACCOUNT_DEF,
				Context.MODE_PRIVATE);
		String username = sp.getString(KEY_DEFAULT_ACCOUNT, "");
		String password = "";
		if (username.trim().length() > 0)
		{
			sp = context.getSharedPreferences(FILE_ACCOUNT_LIST, Context.MODE_PRIVATE);
			password = sp.getString(username, "");
		}
		return new String[] { username, password };
	}

	public String[] getAccountList()
	{
		SharedPreferences sp = context.getSharedPreferences(FILE_ACCOUNT_LIST,
				Context.MODE_PRIVATE);
		// Every key in the list file is a username, returned in whatever order the map's key set
		// yields.
		Object[] users = sp.getAll().keySet().toArray();
		String[] result = new String[users.length];
		for (int i = 0; i < users.length; i++)
		{
			result[i] = users[i].toString();
		}
		return result;
	}
	
	/**
	 * Writing an existing username overwrites its password. The default is written only when the
	 * list commit succeeded and setDefault is true. The return value reflects only the list
	 * commit.
	 */
	public boolean save(String username, String password, boolean setDefault)
	{
		SharedPreferences sp = context.getSharedPreferences(FILE_ACCOUNT_LIST, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(username, password);
		boolean result = editor.commit();
		if (result && setDefault)
		{
			editor = context.getSharedPreferences(FILE_ACCOUNT_DEF, Context.MODE_PRIVATE).edit();
			editor.putString(KEY_DEFAULT_ACCOUNT, username);
			editor.commit();
		}
		return result;
	}
	
	/**
	 * Same write as save without touching the default, and the commit result is discarded.
	 */
	public void changePwd(String username, String password)
	{
		SharedPreferences sp = context.getSharedPreferences(FILE_ACCOUNT_LIST, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(username, password);
		editor.commit();
	}
	
	/**
	 * Returns false without writing when the username is not a key in the list file.
	 */
	public boolean setDefault(String username)
	{
		SharedPreferences sp = context.getSharedPreferences(FILE_ACCOUNT_LIST, Context.MODE_PRIVATE);
		boolean result = sp.contains(username);
		if (result)
		{
			Editor editor = context.getSharedPreferences(FILE_ACCOUNT_DEF, Context.MODE_PRIVATE).edit();
			editor.putString(KEY_DEFAULT_ACCOUNT, username);
			result = editor.commit();
		}
		return result;
	}
	
	public boolean remove(String username)
	{
		SharedPreferences sp = context.getSharedPreferences(FILE_ACCOUNT_LIST, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		
		editor.remove(username);
		boolean result = editor.commit();
		if (result)
		{
			sp = context.getSharedPreferences(FILE_ACCOUNT_DEF, Context.MODE_PRIVATE);
			// Resets the default to "" so getDefaultAccount then reports no default account.
			if (sp.getString(KEY_DEFAULT_ACCOUNT, "").equals(username))
			{
				editor = sp.edit();
				editor.putString(KEY_DEFAULT_ACCOUNT, "");
				editor.commit();
			}
		}
		return result;
	}
}
