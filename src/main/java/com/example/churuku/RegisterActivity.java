/*
 * Registration screen with three buttons: one asks the server to text a verification code to the
 * entered phone and starts a 120-second countdown on that button, one checks every field and
 * submits them in a single GET request, and one closes the screen. The countdown is a runnable
 * reposted through the handle field, and it shares the timeout counter with the send-code click
 * and its failure callback. The progress dialog shown before the register request is dismissed in
 * both request callbacks. The screen finishes only when the response body is exactly "1".
 */
package com.example.churuku;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

public class RegisterActivity extends BaseActivity { 
	private Dialog progressDialog;
	private EditText phone=null;
	private EditText code=null;
	private EditText pwd=null;
	private EditText username=null;
	private EditText area=null;
	private Button codeButton=null;
	private Button findButton=null;
	private Button backButton=null;
	/**
	 * Seconds left on the code button countdown: set to 120 when a code is requested, forced to 0
	 * when sending fails, and decremented once per tick by handle.
	 */
	private int timeout=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		setupView();
	}
	private void setupView() {
		phone=findViewById(R.id.login_edit_phone2);
		code=findViewById(R.id.login_edit_code);
		pwd=findViewById(R.id.login_edit_pwd);
		username=findViewById(R.id.login_edit_name);
		area=findViewById(R.id.login_edit_area);
		backButton=findViewById(R.id.user_to_send_back);
		backButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				RegisterActivity.this.finish();
			}});
		codeButton=findViewById(R.id.user_to_send_code);
		codeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A number passes only with exactly 11 characters and a first character of 1 or 0,
				// and the register button repeats the same check.
				if(phone.getText().length()!=11){
					 Toast.makeText(RegisterActivity.this, "请输入11位的号码!", Toast.LENGTH_LONG).show();
				}else if(phone.getText().toString().startsWith("1")||phone.getText().toString().startsWith("0")){
					// The button stays disabled until handle counts timeout down to zero, so a
					// second code request cannot start during the countdown.
					codeButton.setEnabled(false);
					timeout=120;
					Runnable run=new Runnable(){
						@Override
						public void run(){
							// The runnable reposts itself while timeout is at least 0, and
							// dispatchMessage calls handleMessage directly on each tick. Starting
							// at 120, the ticks show 120秒 down to 1秒, the tick that brings timeout
							// to 0 re-enables the button, and reposting stops on the tick that
							// finds timeout at -1.
							if(timeout>=0){
							handle.postDelayed(this, 1000);}
							handle.dispatchMessage(new Message());
						}};handle.postDelayed(run, 1000);
					//点击发送验证码，通知服务器下发
					HttpUtils http=new HttpUtils();					
					// The phone number is URI-encoded into the query string of the send-code
					// request.
					String request_code="http://203.0.113.10/hiwatchclient/sendCode.htm?phone="+Uri.encode(phone.getText().toString());
					Log.i("RegisterActivity", "注册   sendCode.htm?phone="+phone.getText()); 
					http.send(HttpMethod.GET,request_code,new RequestCallBack<String>(){
							@Override
							public void onFailure(HttpException arg0, String arg1) {
								// Zeroing timeout makes the next one or two ticks re-enable the
								// button and end the countdown, so the user can request a code
								// again.
								timeout=0;
								Toast.makeText(RegisterActivity.this, "验证码发送失败!", Toast.LENGTH_LONG).show();
							}
							@Override
							public void onLoading(long total, long current,boolean isUploading) {
								
								
							}
							@Override
							public void onStart() {
								 Toast.makeText(RegisterActivity.this, "验证码正在下发，请等待！", Toast.LENGTH_LONG).show();
							}
							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								
								
							}});
				}else{
					 Toast.makeText(RegisterActivity.this, "请输入已0开头或者1开头的电话!", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		findButton=findViewById(R.id.user_to_find);
		findButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(phone.getText().length()!=11){
					 Toast.makeText(RegisterActivity.this, "请输入11位的手机号码!", Toast.LENGTH_LONG).show();
				}else if(phone.getText().toString().startsWith("1")||phone.getText().toString().startsWith("0")){
					// Fields are checked in this order and only the first failure is shown: code
					// at least 2 characters, password at least 6, name 2 to 4 characters, area not
					// empty.
					if(code.getText().length()<=1){
						 Toast.makeText(RegisterActivity.this, "请输入验证码!", Toast.LENGTH_LONG).show();
					}else if(pwd.getText().length()<=5){
						 Toast.makeText(RegisterActivity.this, "请输入6位数的密码!", Toast.LENGTH_LONG).show();
					}else if(username.getText().length()<2||username.getText().length()>4){
						 Toast.makeText(RegisterActivity.this, "请输入2-4个字的姓名!", Toast.LENGTH_LONG).show();
					}else if(area.getText().length()<=0){
						 Toast.makeText(RegisterActivity.this, "所属区域不能为空!", Toast.LENGTH_LONG).show();
					}else{
					// The dialog is kept in a field so that both request callbacks can dismiss it,
					// and the button text stays changed until a failure restores it.
					progressDialog=new Dialog(RegisterActivity.this,R.style.progress_dialog);
				    progressDialog.setContentView(R.layout.dialog);
				    progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				    ((TextView)progressDialog.findViewById(R.id.id_tv_loadingmsg)).setText("正在注册...");
				    findButton.setText("正在注册...");
				    progressDialog.show();
					HttpUtils http=new HttpUtils();
					// The password is passed through MD5.MD5, area and name go through
					// URLUtils.URLandBase64, and phone and code are URI-encoded.
					String request_code="http://203.0.113.10/hiwatchclient/regRegistrar.htm?phone="+Uri.encode(phone.getText().toString())+"&password="+MD5.MD5(pwd.getText().toString())+"&area="+URLUtils.URLandBase64(area.getText().toString())+"&name="+URLUtils.URLandBase64(username.getText().toString())+"&code="+Uri.encode(code.getText().toString());
					http.send(HttpMethod.GET,request_code,new RequestCallBack<String>(){
						@Override
						public void onFailure(HttpException arg0, String arg1) {
							progressDialog.dismiss();
							findButton.setText("确认");
							Toast.makeText(RegisterActivity.this, "注册失败!", Toast.LENGTH_LONG).show();
						}
						@Override
						public void onLoading(long total, long current,boolean isUploading) {}
						@Override
						public void onStart() {}
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							progressDialog.dismiss();
							// Only a body of exactly "1" counts as success and closes the screen.
							// Any other body, like a transport failure, restores the button text
							// and shows the failure toast.
							if(responseInfo.result.equals("1")){
								Toast.makeText(RegisterActivity.this, "注册成功!", Toast.LENGTH_LONG).show();
								RegisterActivity.this.finish();
							}else{
								findButton.setText("确认");
								Toast.makeText(RegisterActivity.this, "注册失败!", Toast.LENGTH_LONG).show();
							}
						}});
					}
				}else{
					 Toast.makeText(RegisterActivity.this, "请输入已0开头或者1开头的电话!", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	// 验证码按钮倒计时
	@SuppressLint("HandlerLeak")
	private Handler handle = new Handler()
	{ 
	    public void handleMessage(Message msg)
	    {
	    	// The text is set only while timeout is non-negative, and once the counter reaches
	    	// zero or below, every tick re-enables the button.
	    	if(timeout>=0){codeButton.setText(timeout+"秒");}
	    	timeout--;
	    	if(timeout<=0){
	    		codeButton.setEnabled(true);
	    		codeButton.setText("重新获取验证码");
	    	}
	        super.handleMessage(msg);
	    }
	};
}
