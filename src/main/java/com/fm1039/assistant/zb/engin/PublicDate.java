/*
 * Holds app-wide static state and turns face codes in text, such as "[f001]", into inline drawable
 * images.
 */
package com.fm1039.assistant.zb.engin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.User;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 全局共用的数据
 */
public final class PublicDate {

	// 地图服务的key
	public static String baiduMapKey = "";

	// 当前登录的用户
	public static User selfUser;

	// 当前用户关注的人
	public static ArrayList<User> fUsers = new ArrayList<User>();

	// 表情图片及其名字，顺序一一对应，文字中以"[名字]"表示
	public static final int[] mImageIds = new int[105];
	public static final String[] mImageNames = new String[105];

	static {
		for (int i = 0; i < mImageIds.length; i++) {
			// Relies on the face drawables having consecutive resource ids starting at f001. The
			// names run from f001 to f105, and index i pairs with name i.
			mImageIds[i] = R.drawable.f001 + i;
			mImageNames[i] = String.format("f%03d", i + 1);
		}
	}

	private static final Pattern FACE = Pattern.compile("\\[(f\\d{3})\\]");

	/**
	 * SD卡根目录
	 */
	public static File getMobileSdCardFile() {
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * 把文字中的"[名字]"换成表情图片
	 */
	public static CharSequence replaceTextToFace(Context context, String text) {
		if (text == null) {
			// Null text yields an empty sequence, so callers can pass the result straight to
			// setText.
			return "";
		}
		SpannableString spannable = new SpannableString(text);
		Matcher matcher = FACE.matcher(text);
		while (matcher.find()) {
			// Strips the "f" and converts the number to a 0-based index: "[f012]" gives 12 - 1 =
			// 11. "[f000]" gives -1 and "[f200]" gives 199, and both are skipped.
			int index = Integer.parseInt(matcher.group(1).substring(1)) - 1;
			if (index < 0 || index >= mImageIds.length) {
				continue;
			}
			Drawable drawable = context.getResources().getDrawable(mImageIds[index]);
			// ImageSpan draws the drawable at its bounds, so the bounds are set to its intrinsic
			// size first.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE),
					matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
}
