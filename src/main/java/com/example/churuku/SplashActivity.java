/*
 * Splash screen that fades in its layout while it asks the server whether this build is current. A
 * body other than "1" starts mThread, which asks UpdateManager for an update URL, passing whether
 * only Wi-Fi is connected, and returns the answer to mHandler as a what-200 message. A body of "1"
 * shows the update dialog, and a failed request shows the network-error dialog. mHandler then
 * either opens LoginActivity and finishes, or keeps the URL in the url field.
 */
package com.example.churuku;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

import com.example.rippleeffectview.UpdateManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.File;

public class SplashActivity extends BaseActivity{
	/**
	 * url holds the update URL that mHandler receives from mThread.
	 */
	File ff;String url=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = View.inflate(this, R.layout.activity_splash, null);
		setContentView(view);
		//渐变展示启动屏
		Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.alpha);
		view.startAnimation(fadeIn);
		fadeIn.setAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationStart(Animation arg0) {}
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationEnd(Animation arg0) {
				// When the fade-in ends, goHome is posted to mHandler after 50 ms, whatever the
				// version check returns.
				mHandler.postDelayed(new Runnable(){
				      public void run() {
				    	  goHome();
				      }
				    }, 50);
			}});

		//get http 
		HttpUtils http=new HttpUtils();
		String request_code="http://203.0.113.10/hiwatchclient/checkSoftware.htm?version=1.0&soft=churuku";
		http.send(HttpMethod.GET,request_code,new RequestCallBack<String>(){
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				showDialogNetworkError();
			}
			@Override
			public void onLoading(long total, long current,boolean isUploading) {}
			@Override
			public void onStart() {}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(!responseInfo.result.equals("1")){
					//success
					mThread.start();
				}else{
					//update
					showDialogUpdate();
				}
			}});
	}
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Only the what-200 message from mThread is handled. mThread turns a null URL into 无,
			// so both 无 and the text "null" mean no update and lead to the login screen.
			if (msg.what == 200) {
				if(msg.obj.toString()==null || msg.obj.toString().equals("null") || msg.obj.toString().equals("无")){
					Intent i = new Intent(SplashActivity.this, LoginActivity.class);
					SplashActivity.this.startActivity(i);
					SplashActivity.this.finish();
				}else{
					url=msg.obj.toString();
					showDialogUpdate2();
				}
				mHandler.removeCallbacks(mThread);
			}
		}
	};
	Thread mThread=new Thread(){
		@Override
	    public void run() {
	        // Looper.prepare gives this worker thread a looper before UpdateManager is built with
	        // the activity as its context.
	        Looper.prepare();
	        UpdateManager updateApk = new UpdateManager(SplashActivity.this);
	        boolean isWifi=checkNetworkConnection(SplashActivity.this);
	        String url=updateApk.checkUpdate(isWifi);
	        Message m = new Message();
	        m.what = 200;
	        // A null URL is replaced by 无, so mHandler never receives a null obj.
	        if(url==null){url="无";}
	        m.obj = url;
	        mHandler.sendMessage(m);
	        Looper.myLooper().quitSafely();// 此线程没有别的消息，loop()处理完即返回
	        Looper.loop();
	    }
	};
	private void showDialogUpdate() {
		  CommonDialog dialog=new CommonDialog(SplashActivity.this);
		  dialog.setPositiveListener(
			      new CommonDialog.DialogPositiveListener(){
			          public void onClick() {
			          }
			      }
		  );
		  dialog.setNegativeListener(
				  new CommonDialog.DialogNegativeListener(){
				  public void onClick() {
					  // Declining the update ends the whole process with System.exit(0) rather
					  // than only finishing the activity.
					  System.exit(0);
				  }
			  }
			);
		  dialog.initDialog("有新的软件,请升级！").show();
	}
	private void showDialogUpdate2() {
		  checkNetworkConnection(SplashActivity.this);
	}
	/*
	 * 仅WIFI已连接且移动网络未连接时返回true
	 */
	public static boolean checkNetworkConnection(Context context) {
		boolean wifiOnly=false;
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);    
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);    
		NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  
			// Mobile is checked last, so it overrides Wi-Fi. Wi-Fi alone gives true, while Wi-Fi
			// plus mobile gives false, and so does no connection or a missing NetworkInfo.
			if (wifi != null && wifi.isConnected()) {  
				wifiOnly=true;
			}  
			if (mobile != null && mobile.isConnected()) {  
				wifiOnly=false;
			}
		return wifiOnly;
	}
	private void goHome() {
	}
	private void showDialogNetworkError() {
		  CommonDialog dialog=new CommonDialog(SplashActivity.this);
		  dialog.setPositiveListener(
			      new CommonDialog.DialogPositiveListener(){
			          public void onClick() {
			        	  	// This opens the wireless settings screen and then exits the process,
			        	  	// so the app must be launched again after the connection is fixed.
			        	  	Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
			  				startActivity(intent);
							System.exit(0);
			          }
				  }
		  );
		  dialog.setNegativeListener(
				  new CommonDialog.DialogNegativeListener(){
				  public void onClick() {
					  System.exit(0);
				  }
			  }
			);
		  dialog.initDialog("网络连接失败，请检查网络！").show();
	}
}
