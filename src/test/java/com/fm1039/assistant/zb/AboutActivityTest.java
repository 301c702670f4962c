/*
 * Walks through the About screen, opened from tab 4 of the main activity. The version check runs
 * twice. With the server setting unchanged, a toast says the app is current. After Store.SETTINGS
 * gets a higher subver, an update dialog appears; accepting it downloads the package and starts an
 * ACTION_VIEW intent whose file must match stubs/data/files/app.apk byte for byte. Help must start
 * FirstHelpActivity, and feedback is refused when empty but otherwise saved as the last
 * Store.FEEDBACK entry.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.help.FirstHelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import standin.Store;

/** About, from the more tab: the version, the version check with the update download, help and feedback. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void versionCheckUpdateHelpAndFeedback() throws Exception {
		MmsPlayerActivity main = Host.launch();
		main.getTabWidget().getChildAt(4).performClick();
		main.findViewById(R.id.button_more_about).performClick();
		// Host.next returns the activity that main started, already set up.
		AboutActivity about = Host.next(main);
		assertEquals("交通广播助手 版本 1.0", ((TextView) about.findViewById(R.id.text_about_version)).getText().toString());

		about.findViewById(R.id.button_more_check).performClick();
		// The check answers in the background, so the latest toast is polled instead of read once.
		Host.waitFor("the answer", () -> "当前版本已经是最新版本".equals(Host.toast()));

		// 服务器上有新版本：提示更新，下载安装包并交给系统安装
		Store.SETTINGS.put("subver", "2");
		about.findViewById(R.id.button_more_check).performClick();
		Host.waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "立即更新".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检查到最新版本，是否更新？\n1.1 版：修复已知问题", shadowOf(update).getMessage().toString());
		// Once a newer version is found, the check button's text ends in an icon marker after two
		// spaces.
		assertEquals("检查软件版本  icon", ((TextView) about.findViewById(R.id.button_more_check)).getText().toString());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A one-element array lets the lambda keep the install intent across polls. Started
		// intents that are not ACTION_VIEW are skipped, and an earlier match is never overwritten
		// by a null.
		Intent[] install = { null };
		Host.waitFor("the install", () -> {
			Intent i = shadowOf(about).getNextStartedActivity();
			install[0] = i != null && Intent.ACTION_VIEW.equals(i.getAction()) ? i : install[0];
			return install[0] != null;
		});
		// This MIME type is the one Android's installer handles for package files.
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The file named by the intent's data path must equal the served package exactly, so a
		// partial or altered download fails.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/app.apk").toPath()),
				Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));

		about.findViewById(R.id.button_help).performClick();
		assertEquals(FirstHelpActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

		about.findViewById(R.id.button_suggestion).performClick();
		SuggestionActivity suggestion = Host.next(about);
		suggestion.findViewById(R.id.button_commit).performClick();
		// The empty submission's toast is read at once, while the filled one is sent in the
		// background and needs the poll below.
		assertEquals("意见或建议内容不能为空", Host.toast());
		((TextView) suggestion.findViewById(R.id.edit_suggestion_content)).setText("希望增加路况语音播报");
		suggestion.findViewById(R.id.button_commit).performClick();
		Host.waitFor("the thanks", () -> "感谢您的反馈".equals(Host.toast()));
		assertEquals("希望增加路况语音播报", Store.FEEDBACK.get(Store.FEEDBACK.size() - 1).get("content"));
	}
}
