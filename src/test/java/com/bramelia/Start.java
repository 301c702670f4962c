package com.bramelia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the app from its launcher against the stand-ins and prints what the main screen shows.
 * Run it with the README's start command (it is not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		// A phone on which a listener logged in before: the app keeps that account as its default.
		AccountManager.getInstance(RuntimeEnvironment.getApplication()).save("路况王", "123456", true);
		MmsPlayerActivity main = Host.launch();
		Host.waitFor("the auto-login", () -> MmsPlayerActivity.ONLINE_USER != null);
		Host.waitFor("the weather", () -> text(main, R.id.text_report_weather_today_content).length() > 0);
		System.out.println("== title: " + text(main, R.id.text_top_content));
		String[] tabs = main.getResources().getStringArray(R.array.array_tab_label);
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < main.getTabHost().getTabWidget().getTabCount(); i++) {
			labels.append(i == main.getTabHost().getCurrentTab() ? " [" + tabs[i] + "]" : " " + tabs[i]);
		}
		System.out.println("== tabs:" + labels);
		System.out.println("== first tab:" + words(main.findViewById(R.id.layout_tab_01)));
	}

	private static String text(MmsPlayerActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** The texts a view shows, in order. */
	private static String words(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			return t.length() > 0 ? " " + t.toString().replace('\n', ' ') : "";
		}
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				b.append(words(((ViewGroup) v).getChildAt(i)));
			}
		}
		return b.toString();
	}
}
