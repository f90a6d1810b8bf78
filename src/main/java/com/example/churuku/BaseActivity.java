/*
 * Base for every screen: back() finishes the current one and enterNext() starts the given screen
 * above it.
 */
package com.example.churuku;

import android.app.Activity;
import android.content.Intent;

/**
 * 所有界面的基类
 */
public class BaseActivity extends Activity {
	// 关闭当前界面
	public void back() {
		finish();
	}

	// 在当前界面之上打开下一个界面
	public void enterNext(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}
}
