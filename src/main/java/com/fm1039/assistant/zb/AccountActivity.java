/*
 * Shows the stored accounts in a list and rebuilds the list's adapter from AccountManager when the
 * screen is created and whenever an activity it started returns. Tapping OK closes this screen and
 * opens the login screen, which passes its result on to this screen's caller. The back key
 * finishes the screen through the same click handler as the cancel button. Row taps and deletes in
 * AccountAdapter call refresh, so the list stays current.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;

public final class AccountActivity extends Activity implements android.view.View.OnClickListener, android.view.View.OnTouchListener
{
	private Button buttonCancel, buttonOk;
	private ListView listAccount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		buttonCancel = (Button) findViewById(R.id.button_cancel);
		buttonOk = (Button) findViewById(R.id.button_ok);
		listAccount = (ListView) findViewById(R.id.list_account);
		buttonCancel.setOnTouchListener(this);
		buttonOk.setOnClickListener(this);
		refresh();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		refresh();
	}

	/**
	 * Only swaps the cancel button's pressed and normal backgrounds. Returning false leaves the
	 * event unconsumed, so normal click handling still runs.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		final int id = v.getId();
		switch (id)
		{
			case R.id.button_cancel:
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.image_button_cancel_hd);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.setBackgroundResource(R.drawable.image_button_cancel);
						break;
					default:
						break;
				}
				break;
		}
		return false;
	}

	@Override
	public void onClick(View v)
	{
		final int id = v.getId();
		switch (id)
		{
			case R.id.button_cancel:
				finish();
				break;
			case R.id.button_ok:
				finish();
				// FLAG_ACTIVITY_FORWARD_RESULT sends the login screen's result to whoever started
				// this activity, because this one has already finished.
				startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
				break;
			case R.id.button_add:
				// Request code 0 is never checked, because onActivityResult refreshes the list for
				// any result.
				startActivityForResult(new Intent(this, AddAccountActivity.class), 0);
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = true;
		switch (keyCode)
		{
			// The search key is swallowed: the switch breaks with flag still true, so the key
			// counts as handled.
			case KeyEvent.KEYCODE_SEARCH:
				break;
			case KeyEvent.KEYCODE_BACK:
				onClick(buttonCancel);
				break;
			default:
				flag = super.onKeyDown(keyCode, event);
				break;
		}
		return flag;
	}
	
	/**
	 * Builds a new adapter each time, so both the account list and the default account are read
	 * again. It is package-private so the adapter's listeners can call it.
	 */
	void refresh()
	{
		AccountAdapter adapter = new AccountAdapter(getLayoutInflater(), AccountManager.getInstance(this).getAccountList());
		listAccount.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Reports this page to the Baidu statistics service; it is paired with onPause below.
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		StatService.onPause(this);
	}
}
