/*
 * Encodes a string for a URL query as URL-safe Base64 followed by percent-encoding, and maps null,
 * "null" and "" to an empty string.
 */
package com.example.churuku;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLUtils {
	//下面过URL特殊化
	public static String URLandBase64(String en){
		String re="";
		if(en==null){
			re="";
		}else if(en.equals("null")){
			re="";
		}else if(en.equals("")){
			re="";
		}else{
			// For example, "ab" becomes YWI= and then YWI%3D.
			re=Base64.encodeToString(en.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
			try {
				re=URLEncoder.encode(re,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if(re.endsWith("%0A")){re=re.substring(0, re.length()-3);}
		}
		return re;
	}
}
