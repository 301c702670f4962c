/*
 * Tests the recommended-apps list. The list shows one taxi app and shows a single action button,
 * chosen by whether the app is installed and at which version. With nothing installed, the row
 * offers download, and clicking it ends in a view intent for a package archive whose file must
 * match the stub APK byte for byte. Installing version 2 through Robolectric's package manager
 * gives the update button. Version 3 with a launcher activity gives the open button, which starts
 * that activity. `open` reaches the list through tab 4 of the main screen, and `row` waits for the
 * adapter and returns its only child.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class RecommendAppActivityTest {

	/**
	 * Package name that the recommended row is looked up by in the package manager.
	 */
	private static final String TAXI = "cn.fm1039.taxi.passenger";

	@Test
	public void anAppNotInstalledIsDownloadedAndInstalled() throws Exception {
		MmsPlayerActivity main = Host.launch();
		RecommendAppActivity apps = open(main);
		View row = row(apps);
		assertEquals("出租车乘客助手 一键叫出租车 2.0M", text(row, R.id.tv_appname) + " " + text(row, R.id.tv_app_describe) + " "
				+ text(row, R.id.tv_app_size));
		ListView list = (ListView) apps.findViewById(R.id.lv_recommend_app);
		Host.waitFor("the icon", () -> {
			Host.pass(10); // the icon comes in the background, then the list shows it
			return ((ImageView) list.getChildAt(0).findViewById(R.id.iv_app_img)).getDrawable() != null;
		});
		assertEquals("下载", shown(row));

		row.findViewById(R.id.bt_download).performClick();
		Intent[] install = new Intent[1];
		// Other activities may be started before the installer, so each poll takes the next
		// started intent and keeps only the first ACTION_VIEW one; the one-element array lets the
		// lambda store it.
		Host.waitFor("the installer", () -> {
			Intent started = shadowOf(apps).getNextStartedActivity();
			install[0] = started != null && Intent.ACTION_VIEW.equals(started.getAction()) ? started : install[0];
			return install[0] != null;
		});
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// Comparing whole files means a partial or wrong download fails here.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/app.apk").toPath()),
				Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
	}

	@Test
	public void anInstalledAppIsUpdatedOrOpenedByItsVersion() {
		MmsPlayerActivity main = Host.launch();
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		install(packages, 2);
		// With version 2 installed, only the update button may be visible.
		assertEquals("更新", shown(row(open(main))));

		install(packages, 3);
		ComponentName launcher = new ComponentName(TAXI, TAXI + ".MainActivity");
		// The activity and its MAIN/LAUNCHER filter give the open button something to start; the
		// final assertion expects exactly this component.
		packages.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(launcher, filter);
		RecommendAppActivity apps = open(main);
		View row = row(apps);
		assertEquals("打开", shown(row));
		row.findViewById(R.id.bt_open).performClick();
		assertEquals(launcher, shadowOf(apps).getNextStartedActivity().getComponent());
	}

	private static void install(ShadowPackageManager packages, int versionCode) {
		// Builds a bare PackageInfo with just the package name and version, which is all the row's
		// button choice is tested against.
		PackageInfo info = new PackageInfo();
		info.packageName = TAXI;
		info.setLongVersionCode(versionCode);
		packages.installPackage(info);
	}

	private static RecommendAppActivity open(MmsPlayerActivity main) {
		// The more-apps entry is clicked after switching to tab 4; both tests enter the list this
		// way.
		main.getTabHost().setCurrentTab(4);
		main.findViewById(R.id.iv_main_more_app).performClick();
		return Host.next(main);
	}

	private static View row(RecommendAppActivity apps) {
		ListView list = (ListView) apps.findViewById(R.id.lv_recommend_app);
		Host.waitFor("the apps", () -> list.getAdapter() != null);
		// Exactly one app is recommended, so every caller works on child 0.
		assertEquals(1, list.getAdapter().getCount());
		Host.pass(10);
		return list.getChildAt(0);
	}

	/** The text of the one action button that the row shows. */
	private static String shown(View row) {
		// Joins the text of every visible button, so two visible at once produce a joined string
		// that fails the equality checks.
		StringBuilder b = new StringBuilder();
		for (int id : new int[] { R.id.bt_download, R.id.bt_update, R.id.bt_open }) {
			if (row.findViewById(id).getVisibility() == View.VISIBLE) {
				b.append(text(row, id));
			}
		}
		return b.toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
