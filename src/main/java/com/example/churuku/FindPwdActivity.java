/*
 * Lets a user reset a password by phone number. One button asks the server for a verification code
 * and starts a 120-second countdown on itself. The other button sends the phone, code and new
 * password, then closes the screen once the server answers. A Runnable posted on the handle
 * Handler ticks once a second and calls handleMessage directly through dispatchMessage. Both share
 * the timeout field, which the code click sets to start the countdown and the send failure
 * callback sets to 0 to end it early.
 */
package com.example.churuku;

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
import com.lidroid.xutils.http.client.HttpRequest;

public class FindPwdActivity extends BaseActivity{

	private EditText username=null;
	private EditText code=null;
	private EditText pwd=null;
	
	private Button codeButton=null;
	private Button findButton=null;
	private Button backButton=null;
	private Dialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_find_pwd);
		setupView();
	}
	private void setupView(){
		username=findViewById(R.id.login_edit_phone);
		code=findViewById(R.id.login_edit_code);
		pwd=findViewById(R.id.login_edit_pwd);
		backButton=findViewById(R.id.user_to_send_back);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		codeButton=findViewById(R.id.user_to_send_code);
		codeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Rejects lengths outside 7 to 13 characters; the check counts characters of any
				// kind, and the prefix test below is the only other rule before a code is
				// requested.
				if(username.getText().length()<7||username.getText().length()>13){
					Toast.makeText(FindPwdActivity.this,
							"请输入7-13位的号码!", Toast.LENGTH_LONG)
							.show();
				}else{
					// Only numbers starting with 0 or 1 get a code; the button is disabled before
					// the request is sent, so further taps do nothing until the countdown enables
					// it again.
					if(username.getText().toString().startsWith("1")||username.getText().toString().startsWith("0")){
						codeButton.setEnabled(false);
						// Trace: the first tick shows 120 and leaves 119; the tick that shows 1
						// drops timeout to 0 and enables the button; one more tick runs at 0, and
						// the tick at -1 does not repost, which ends the chain.
						timeout=120;
						// tick once a second until the countdown has run out
						handle.postDelayed(new Runnable() {  
			                @Override  
			                public void run() {  
			                	if(timeout>=0){
			                		handle.postDelayed(this, 1000);  
			                	}
			                	
			                    // dispatchMessage runs handleMessage right away on this thread
			                    // instead of queueing the message, so the label changes within the
			                    // same tick.
			                    handle.dispatchMessage(new Message());  
			                }  
			            }, 1000);  
						HttpUtils http = new HttpUtils();
						String request_code = "http://203.0.113.10/hiwatchclient/sendCode.htm?phone="
								+ Uri.encode(username.getText().toString());
						Log.i("FindPwdActivity", "修改密码   sendCode.htm?phone=" + username.getText());
						http.send(HttpRequest.HttpMethod.GET, request_code,
								new RequestCallBack<String>() {

									@Override
									public void onStart() {
										Toast.makeText(FindPwdActivity.this,
												"验证码正在下发，请等待！", Toast.LENGTH_LONG).show();
									}

									@Override
									public void onLoading(long total,
											long current, boolean isUploading) {

									}

									@Override
									public void onSuccess(
											ResponseInfo<String> responseInfo) {

									}

									@Override
									public void onFailure(HttpException error,
											String msg) {
										// Setting timeout to 0 makes the next tick enable the
										// button, so a failed send can be retried without waiting
										// out the full 120 seconds.
										timeout=0;
										Toast.makeText(FindPwdActivity.this,
												"验证码发送失败!", Toast.LENGTH_LONG).show();
									}
								});
					}else{
						Toast.makeText(FindPwdActivity.this,
								"请输入已0开头或者1开头的电话!", Toast.LENGTH_LONG)
								.show();
					}
					
				}
				
			}
		});
		findButton=findViewById(R.id.user_to_find);
		findButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Needs at least 11 characters here, more than the 7 the code button accepts; the
				// code and the new password each need at least 2 characters.
				if(username.getText().length()<11){
					Toast.makeText(FindPwdActivity.this,
							"请输入正确的手机号码!", Toast.LENGTH_LONG)
							.show();
					
				}else if(code.getText().length()<=1){
					Toast.makeText(FindPwdActivity.this,
							"请输入验证码!", Toast.LENGTH_LONG)
							.show();
				}else if(pwd.getText().length()<=1){
					Toast.makeText(FindPwdActivity.this,
							"请输入新的密码!", Toast.LENGTH_LONG)
							.show();
				}else{
					// progressDialog is kept in a field so that both the success and failure
					// callbacks can dismiss it.
					progressDialog = new Dialog(FindPwdActivity.this, R.style.progress_dialog);
					progressDialog.setContentView(R.layout.dialog);
					progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			        TextView msg = progressDialog.findViewById(R.id.id_tv_loadingmsg);
			        msg.setText("正在修改密码...");
			        findButton.setText("正在修改密码...");
					progressDialog.show();
					
					
					HttpUtils http=new HttpUtils();
					// Phone and code are URL-encoded; the password is replaced by the string
					// MD5.MD5 returns, so the server never receives it as typed.
					String request_code="http://203.0.113.10/hiwatchclient/resetRegPwd.htm?phone="+
							Uri.encode(username.getText().toString())+"&password="+MD5.MD5(pwd.getText().toString())+"&code="+Uri.encode(code.getText().toString());
					http.send(HttpRequest.HttpMethod.GET,request_code,new RequestCallBack<String>() {

						@Override
						public void onStart() {
							
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
							
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							progressDialog.dismiss();
							// Only a body of exactly "1" counts as success; any other body shows
							// the failure toast, and the screen closes in both cases.
							if(responseInfo.result.equals("1")){
								Toast.makeText(FindPwdActivity.this,
										"修改密码成功", Toast.LENGTH_LONG)
										.show();
							}else{
								Toast.makeText(FindPwdActivity.this,
										"修改密码失败", Toast.LENGTH_LONG)
										.show();
							}
							FindPwdActivity.this.finish();
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// On a network failure the screen stays open and the button label is
							// restored, so the user can submit again.
							findButton.setText("确定修改");
							progressDialog.dismiss();
							Toast.makeText(FindPwdActivity.this,
									"修改密码失败", Toast.LENGTH_LONG)
									.show();
						}
					});
					
				}
			}
		});
		
	}
	
	/**
	 * Seconds left in the code countdown, shared by the Runnable, the handler and the failure
	 * callback; once it is negative the Runnable stops reposting itself.
	 */
	private int timeout=0;
	// shows the remaining seconds on the code button and re-enables it at the end
	private Handler handle=new Handler(){
	    public void handleMessage(Message msg) {   
	    	if(timeout>=0){
	    		codeButton.setText(timeout+"秒");
	    	}
	    	timeout--;
	    	// Using <= rather than == means the button is also enabled on the extra ticks that run
	    	// at 0 and -1.
	    	if(timeout<=0){
	    		codeButton.setEnabled(true);
	    		codeButton.setText("重新获取验证码");
	    	}
	    	super.handleMessage(msg);  
	    }  
	};
	
}
