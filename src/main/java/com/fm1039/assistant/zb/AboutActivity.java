package com.fm1039.assistant.zb;

import android.app.Activity;

public class AboutActivity extends Activity {
}
