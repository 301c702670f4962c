/*
 * Collects a username and password and rejects either one if it is blank after trimming. Otherwise
 * it hands them to AccountManager and closes with RESULT_OK so the caller can react. Cancel closes
 * without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fm1039.assistant.wz.R;

/**
 * 添加账号：输入用户名和密码，保存到账号列表。
 */
public final class AddAccountActivity extends Activity
{
	private EditText editUsername, editPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_account);
		editUsername = (EditText) findViewById(R.id.edit_username);
		editPassword = (EditText) findViewById(R.id.edit_password);
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.button_cancel:
				finish();
				break;
			case R.id.button_ok:
				// Trimming makes input of only spaces count as empty, and it also drops leading
				// and trailing spaces from the stored password.
				String name = editUsername.getText().toString().trim();
				String pass = editPassword.getText().toString().trim();
				if (name.length() == 0 || pass.length() == 0)
				{
					Toast.makeText(this, R.string.string_login_empty, Toast.LENGTH_SHORT).show();
					// Leaves the screen open so the user can fill in the missing field.
					break;
				}
				AccountManager.getInstance(this).save(name, pass, false);
				setResult(RESULT_OK);
				finish();
				break;
		}
	}
}
