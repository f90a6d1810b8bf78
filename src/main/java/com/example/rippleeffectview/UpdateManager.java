/*
 * Asks the download server, only when on WIFI, whether a newer package exists for the installed
 * version, and returns the package address or null.
 */
package com.example.rippleeffectview;

import android.content.Context;

import com.example.churuku.Const;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * 软件更新检查：仅在WIFI下向服务器询问是否有新的安装包
 */
public class UpdateManager {
	private Context context;

	public UpdateManager(Context context) {
		this.context = context;
	}

	// 有新版本时返回安装包的地址，否则返回null
	public String checkUpdate(boolean isWifi) {
		if (!isWifi) {
			return null;
		}
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			URL url = new URL(Const.Host_download + "?version=" + version + "&soft=churuku");
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
				String answer = reader.readLine();
				// Only a first line beginning with "http" counts as an address; an empty reply,
				// other text, or any exception from the lookup or request gives null.
				return answer != null && answer.startsWith("http") ? answer : null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
