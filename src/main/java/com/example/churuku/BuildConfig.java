package com.example.churuku;

/**
 * 当前版本为debug
 */
public final class BuildConfig {
	public final static boolean DEBUG = true;
}
