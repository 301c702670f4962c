/*
 * Binds an array of usernames to list rows, each showing the name, an icon that is highlighted for
 * the default account, and a delete button. Tapping the icon or the name makes that user the
 * default. Tapping delete asks for confirmation and then removes the user through AccountManager.
 * Both listeners cast their Context to AccountActivity and call its refresh, which replaces this
 * adapter, so the inflater must come from an AccountActivity.
 */
package com.fm1039.assistant.zb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fm1039.assistant.wz.R;

final class AccountAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private String[] list;
	/**
	 * Element 0 of getDefaultAccount, read once in the constructor. A change of default shows only
	 * after a new adapter is built, and the value is empty when no default is stored.
	 */
	private String defaultUsername;

	public AccountAdapter(LayoutInflater inflater, String[] list)
	{
		this.inflater = inflater;
		this.list = list;
		AccountManager manager = AccountManager.getInstance(inflater.getContext());
		defaultUsername = manager.getDefaultAccount()[0];
	}

	@Override
	public int getCount()
	{
		return list.length;
	}

	@Override
	public Object getItem(int position)
	{
		return list[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		String item = list[position];
		// convertView is ignored and every row is inflated fresh. Only the row whose name equals
		// defaultUsername gets the highlighted icon, and the others keep the layout's own
		// background.
		convertView = inflater.inflate(R.layout.layout_account_item, parent, false);
		AccountDefault listener = new AccountDefault(inflater.getContext(), item);
		ImageView imageIcon = (ImageView) convertView.findViewById(R.id.image_icon_account);
		imageIcon.setOnClickListener(listener);
		if (item.equals(defaultUsername))
		{
			imageIcon.setBackgroundResource(R.drawable.image_icon_account_hd);
		}
		TextView textUsername = (TextView) convertView.findViewById(R.id.text_account_username);
		textUsername.setOnClickListener(listener);
		textUsername.setText(item);
		Button buttonDelete = (Button) convertView.findViewById(R.id.button_account_delete);
		// One listener handles both the delete button's press state and its click.
		AccountDelete deleteListener = new AccountDelete(inflater.getContext(), item);
		buttonDelete.setOnClickListener(deleteListener);
		buttonDelete.setOnTouchListener(deleteListener);
		return convertView;
	}

	/**
	 * Stores the row's user as default and then refreshes the activity. A false result from
	 * setDefault (user not in the list) is ignored, and the refresh still runs.
	 */
	private final class AccountDefault implements android.view.View.OnClickListener
	{
		private Context context;
		private String username;
		
		public AccountDefault(Context context, String username)
		{
			this.context = context;
			this.username = username;
		}

		@Override
		public void onClick(View v)
		{
			AccountManager manager = AccountManager.getInstance(context);
			manager.setDefault(username);
			AccountActivity activity = (AccountActivity) context;
			activity.refresh();
		}
	}
	
	private final class AccountDelete implements android.view.View.OnClickListener, android.view.View.OnTouchListener
	{
		private Context context;
		private String username;
		
		public AccountDelete(Context context, String username)
		{
			this.context = context;
			this.username = username;
		}

		/**
		 * Returns false after swapping the background so the click listener still fires.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.image_button_list_delete_hd);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundResource(R.drawable.image_button_list_delete);
					break;
			}
			return false;
		}

		/**
		 * Opens a confirmation dialog that names the user. Nothing is removed until the positive
		 * button is pressed.
		 */
		@Override
		public void onClick(View v)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("警告");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(String.format("是否删除 %s 用户信息？", username));
			builder.setPositiveButton("删除", new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					AccountManager manager = AccountManager.getInstance(context);
					// The list is refreshed only when the removal commit succeeds. remove also
					// clears the stored default if it named this user, so the rebuilt adapter
					// highlights no icon.
					if (manager.remove(username))
					{
						AccountActivity activity = (AccountActivity) context;
						activity.refresh();
						dialog.dismiss();
					}
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}
}
