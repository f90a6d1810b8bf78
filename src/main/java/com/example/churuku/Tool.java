/*
 * Holds the signed-in registrar's phone, name and area in static fields that any screen can read.
 */
package com.example.churuku;

/**
 * 登录者(登记人)的信息，登录成功时设置
 */
public class Tool {
	public static String fphone;
	public static String fname;
	public static String farea;
}
