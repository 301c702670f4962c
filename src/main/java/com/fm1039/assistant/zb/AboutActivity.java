/*
 * Shows the installed version name and sends three buttons to a version check, the feedback screen
 * and the help screen. If the package lookup fails, the version text keeps its layout default.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.help.FirstHelpActivity;

/**
 * 关于：版本号、检查软件版本、意见反馈和使用帮助
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		try {
			// Flag 0 asks only for basic package info, which already includes versionName.
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView) findViewById(R.id.text_about_version)).setText(getString(
					R.string.string_about_version_cn, pi.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_more_check:
			// true is passed both to the TaskCheckVersion constructor and to execute; what each
			// one means is decided inside that task.
			new TaskCheckVersion(this, true).execute(true);
			break;
		case R.id.button_suggestion:
			startActivity(new Intent(this, SuggestionActivity.class));
			break;
		case R.id.button_help:
			startActivity(new Intent(this, FirstHelpActivity.class));
			break;
		}
	}
}
