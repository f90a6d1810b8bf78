/*
 * Signs a user in by phone and password. The login click checks that both fields are non-empty,
 * sends them to the server and reads the comma-separated reply into static Tool fields. On success
 * it saves the credentials to shared preferences and opens the grid screen; the same preferences
 * fill in both fields when the screen is created. While a request runs, the login button stays
 * disabled. A Runnable on the handle Handler ticks once a second, and the handler enables the
 * button and stops the ticks once any outcome sets timeout to 0.
 */
package com.example.churuku;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class LoginActivity extends BaseActivity {

	private EditText username = null;
	private EditText pwd = null;
	private Button btn;
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_login);
		setupView();
	}

	private void setupView() {
		username = findViewById(R.id.login_edit_phone);
		pwd = findViewById(R.id.login_edit_pwd);
		btn = findViewById(R.id.user_to_login1);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						GridActivity.class);
				LoginActivity.this.startActivity(intent);
			}
		});

		btn = findViewById(R.id.user_to_reset1);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						FindPwdActivity.class);
				LoginActivity.this.startActivity(intent);
			}
		});

		btn = findViewById(R.id.user_to_register);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						RegisterActivity.class);
				LoginActivity.this.startActivity(intent);
			}
		});

		// btn ends up pointing at the login button, which the callbacks below disable, relabel and
		// enable, so this must stay the last assignment to btn.
		btn = findViewById(R.id.user_to_login1);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btn.setEnabled(false);
				// The tick chain keeps running while the request is pending and ends only after a
				// callback or the empty-field branch sets timeout to 0.
				handle.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (timeout >= 0) {
							handle.postDelayed(this, 1000);
						}
						handle.dispatchMessage(new Message());
					}
				}, 1000);
				// Only emptiness is checked here; any non-empty phone and password are sent as
				// they are.
				if (username.getText().length() > 0
						&& pwd.getText().length() > 0) {
					progressDialog = new Dialog(LoginActivity.this,
							R.style.progress_dialog);
					progressDialog.setContentView(R.layout.dialog);
					progressDialog.getWindow().setBackgroundDrawableResource(
							android.R.color.transparent);
					TextView msg = progressDialog
							.findViewById(R.id.id_tv_loadingmsg);
					msg.setText("正在登录...");
					btn.setText("正在登录...");
					progressDialog.show();

					HttpUtils http = new HttpUtils();
					// The phone is URL-encoded, and the password is replaced by the string MD5.MD5
					// returns before it goes into the query.
					String request_code = "http://203.0.113.10/hiwatchclient/logRegistrar.htm?phone="
							+ Uri.encode(username.getText().toString())
							+ "&password="
							+ MD5.MD5(pwd.getText().toString());
					http.send(HttpRequest.HttpMethod.GET, request_code,
							new RequestCallBack<String>() {
								@Override
								public void onStart() {

								}

								@Override
								public void onLoading(long total, long current,
										boolean isUploading) {

								}

								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {
									progressDialog.dismiss();
									// Trace: "A,B,1" splits into three fields, so farea becomes A,
									// fname becomes B, and login goes ahead; "A,B,0" is refused; a
									// single field such as "0" falls to the else branch and is
									// reported as wrong credentials.
									String[] results = responseInfo.result
											.split(",");
									if (results.length > 1) {
										if (results.length == 2) {
											// If the server sends the literal text "null" as the
											// area, Tool.farea keeps its earlier value instead of
											// storing that text.
											if(results[0]!=null&&!results[0].equals("null")){
												Tool.farea = results[0];
											}
											if(results[1]!=null){
												Tool.fname = results[1];
											}
										} else if(results.length == 3){
											if(results[0]!=null&&!results[0].equals("null")){
												Tool.farea = results[0];
											}
											if(results[1]!=null){
												Tool.fname = results[1];
											}
											// a third field of "0" means no permission to use the app
											if(results[2].equals("0")){
												timeout=0;
												Toast.makeText(
														LoginActivity.this,
														"您暂未获得本软件的使用权！",
														Toast.LENGTH_LONG).show();
												btn.setText("登录");
												// Returning here skips saving the credentials and
												// opening the grid, so the user stays on this
												// screen; the button is enabled on the next tick.
												return;
											}
										}else {
											// With four or more fields only the area is taken, and
											// Tool.fname keeps whatever value it had before.
											if(results[0]!=null){
												Tool.farea = results[0];
											}else{
												Tool.farea = "";
											}
											
										}
										Toast.makeText(LoginActivity.this,
												"登录成功！", Toast.LENGTH_LONG).show();
										// The username and password are stored as typed in the
										// preferences file that setupView reads at its end to fill
										// in the form.
										SharedPreferences preferences = getSharedPreferences(
												"QR_CodeScan",
												MODE_PRIVATE);
										
										timeout=0;
										Tool.fphone = username.getText().toString();
										Editor editor = preferences.edit();
										editor.putString("username",
												username.getText().toString());
										editor.putString("pwds",
												pwd.getText().toString());

										editor.commit();

										Intent intent = new Intent(
												LoginActivity.this,
												GridActivity.class);
										timeout=0;
										LoginActivity.this.startActivity(intent);
										// Finishing takes the login screen off the back stack, so
										// pressing back in the grid does not return here.
										LoginActivity.this.finish();
									} else {
										timeout=0;
										btn.setText("登录");
										Toast.makeText(LoginActivity.this,
												"请输入正确的用户名和密码！",
												Toast.LENGTH_LONG).show();
									}
								}

								@Override
								public void onFailure(HttpException error,
										String msg) {
									progressDialog.dismiss();
									timeout=0;
									btn.setText("登录");
									Toast.makeText(LoginActivity.this,
											"登录失败！", Toast.LENGTH_LONG).show();
								}
							});
				} else {
					timeout=0;
					Toast.makeText(LoginActivity.this,
							"请输入正确的用户名和密码！", Toast.LENGTH_LONG).show();
				}

			}
		});

		SharedPreferences preferences = getSharedPreferences("QR_CodeScan",
				MODE_PRIVATE);
		String usernamestr = preferences.getString("username", "");
		String userpwd = preferences.getString("pwds", "");
		// Fills in the form only when the saved username has more than one character; with nothing
		// stored the default "" is skipped.
		if (usernamestr.length() > 1) {
			username.setText(usernamestr);
			pwd.setText(userpwd);
		}

	}
	
	/**
	 * Starts at 3, but the handler only tests for <= 0, so any positive value keeps the button
	 * disabled until a callback sets it to 0.
	 */
	private int timeout=3;
	// re-enables the login button once timeout has been cleared, and stops the ticks
	private Handler handle = new Handler() {
		public void handleMessage(Message msg) {
			
			if(timeout<=0){
				btn.setEnabled(true);
				// Removing all callbacks also drops the Runnable that has just reposted itself,
				// and that is what ends the tick chain.
				removeCallbacksAndMessages(null);
			}
			super.handleMessage(msg);
		}
	};
}
