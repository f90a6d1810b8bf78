/*
 * Records an after-sales case. The form is filled from static values held by Tool and
 * MyWorkActivity, and each supplied value is locked. The user can scan a device number, pick a
 * date and look up a registrant by ID number. submit() then sends the form as a GET query built by
 * getSubmitStr. The check and submit buttons are disabled on click and re-enabled by a shared
 * countdown in handle, driven by a runnable that reposts itself. Server replies arrive on xUtils
 * callbacks, which dismiss the shared progressDialog before reading the result.
 */
package com.example.churuku;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AfterSalesRecordActivity extends BaseActivity{
	RadioButton boy, girl;
	RadioGroup sex;
	private TextView mTextView;
	private Button btn;
	/**
	 * Starting selection for both date pickers; onDateSet overwrites these, so reopening the
	 * picker shows the last chosen day. month is zero-based, as Calendar returns it.
	 */
	private int year; // 记录系统时间
	private int month; 
	private int day;
	private TextView text1,text2,text3,text4,text5,text6,text7,text8,text9,text10,text11;
	private TextView sname;
	private EditText userId;
	private TextView saddress;
	private TextView fname;
	private EditText fault;
	private TextView fphone;
	private EditText itemdate;
	private EditText state;
	private TextView sphone;
	private TextView fremarks;
	private Button btnCheckId;
	SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Captured when the activity object is created and used as the default visit date, in
	 * yyyy-MM-dd form.
	 */
	String date = sDateFormat.format(new java.util.Date());
	private DatePicker fdp;
	private Dialog progressDialog;
	private final static int SCANNING_REQUEST_CODE = 1;
	/**
	 * Countdown in one-second ticks, shared by both click handlers and the lookup success path;
	 * handle restores it to 4 when it runs out.
	 */
	private int timeout = 4;      //超时时间
	/**
	 * Each dispatched message is one tick. When timeout reaches 0 it is reset, both buttons are
	 * re-enabled, and removeCallbacksAndMessages(null) drops the runnable that has already
	 * reposted itself, which ends the loop. Trace: 4, 3, 2, 1, 0 over about four seconds after the
	 * first one-second delay.
	 */
	private Handler handle = new Handler() { // 设置超时时间
		@Override
		public void handleMessage(Message msg) {
			timeout--;
			if (timeout <= 0) {
				timeout = 4;
				btn.setEnabled(true);
				btnCheckId.setEnabled(true);
				removeCallbacksAndMessages(null);
			}
			super.handleMessage(msg);
		}
	};
	private int isboy = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_after_sales_record);
		setupview();
	}
	/**
	 * Binds views, applies the songti font from assets to the eleven labels, prefills fields and
	 * wires every listener. It runs once from onCreate, after setContentView, which findViewById
	 * depends on.
	 */
	private void setupview() {
		Typeface typeFace = Typeface.createFromAsset(getAssets(),
				"fonts/songti.TTF");
		text1 = findViewById(R.id.text1);
		text1.setTypeface(typeFace);
		text2 = findViewById(R.id.text2);
		text2.setTypeface(typeFace);
		text3 = findViewById(R.id.text3);
		text3.setTypeface(typeFace);
		text4 = findViewById(R.id.text4);
		text4.setTypeface(typeFace);
		text5 = findViewById(R.id.text5);
		text5.setTypeface(typeFace);
		text6 = findViewById(R.id.text6);
		text6.setTypeface(typeFace);
		text7 = findViewById(R.id.text7);
		text7.setTypeface(typeFace);
		text8 = findViewById(R.id.text8);
		text8.setTypeface(typeFace);
		text9 = findViewById(R.id.text9);
		text9.setTypeface(typeFace);
		text10 = findViewById(R.id.text10);
		text10.setTypeface(typeFace);
		text11 = findViewById(R.id.text11);
		text11.setTypeface(typeFace);
		mTextView = findViewById(R.id.sei);
		userId = findViewById(R.id.userId);
		
		// btn is reused for three buttons. Each view keeps its own listener, but the field ends up
		// referring to the submit button, which handle and submit() enable or disable.
		btn = findViewById(R.id.button_back);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
		btn = findViewById(R.id.scan);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AfterSalesRecordActivity.this, MipcaActivityCapture.class);
				// The scanner's answer comes back through onActivityResult under
				// SCANNING_REQUEST_CODE.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, SCANNING_REQUEST_CODE);
			}
		});
		
		// mTextView and userId are bound again here; mTextView now refers to the shsei view, which
		// the scan result, the lookup and the submission all use.
		sname = findViewById(R.id.shname);  
		mTextView = findViewById(R.id.shsei);
		userId = findViewById(R.id.userId);
		saddress = findViewById(R.id.shaddress);
		fault = findViewById(R.id.fault_information);
		fname = findViewById(R.id.slname);
		sphone = findViewById(R.id.shphone);
		fphone = findViewById(R.id.slphone);
		itemdate = findViewById(R.id.timedate);
		state = findViewById(R.id.state);
		fremarks = findViewById(R.id.slremarks);
		
		// A non-null shared value is shown and its field disabled so it cannot be edited; a null
		// leaves the field empty and editable. The MyWorkActivity fields below follow the same
		// pattern.
		if (Tool.fphone != null) {
			fphone.setText(Tool.fphone);
			fphone.setEnabled(false);
		} else
			fphone.setText("");

		if (Tool.fname != null) {
			fname.setText(Tool.fname);
			fname.setEnabled(false);
		} else
			fname.setText("");
		if (MyWorkActivity.gzuserId != null) {
			userId.setEnabled(false);
			userId.setText(MyWorkActivity.gzuserId);
		} else
			userId.setText("");
		if (MyWorkActivity.gzphone != null) {
			sphone.setEnabled(false);
			sphone.setText(MyWorkActivity.gzphone);
		} else
			sphone.setText("");
		if (MyWorkActivity.gzname != null) {
			sname.setEnabled(false);
			sname.setText(MyWorkActivity.gzname);
		} else
			sname.setText("");
		if (MyWorkActivity.gzarea != null) {
			saddress.setEnabled(false);
			saddress.setText(MyWorkActivity.gzarea);
		} else
			saddress.setText("");
		if (MyWorkActivity.gzsei != null) {
			mTextView.setEnabled(false);
			mTextView.setText(MyWorkActivity.gzsei);
		} else
			mTextView.setText("");
		if (MyWorkActivity.gzfault != null) {
			fault.setEnabled(false);
			fault.setText(MyWorkActivity.gzfault);
		} else
			fault.setText("");
		if (MyWorkActivity.remark != null) {
			fremarks.setEnabled(false);
			fremarks.setText(MyWorkActivity.remark);
		} else
			fremarks.setText("");
		// Without a stored time the field defaults to today's date, and without a stored state it
		// defaults to 受理登记.
		if (MyWorkActivity.gztime != null) {
			itemdate.setEnabled(false);
			itemdate.setText(MyWorkActivity.gztime);
		} else
			itemdate.setText(date);
		if (MyWorkActivity.gzstate != null) {
			state.setEnabled(false);
			state.setText(MyWorkActivity.gzstate);
		} else
			state.setText("受理登记");
		/**
		 * 初始化时间
		 */
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR); // 当前年
		month = c.get(Calendar.MONTH); // 月
		day = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog.OnDateSetListener setting = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				AfterSalesRecordActivity.this.year = year;
				AfterSalesRecordActivity.this.month = monthOfYear;
				AfterSalesRecordActivity.this.day = dayOfMonth;
				// monthOfYear is zero-based, hence the +1. There is no zero padding, so month
				// index 2 and day 5 end in -3-5, unlike the -03-05 of the yyyy-MM-dd default.
				itemdate.setText(new StringBuilder().append(year).append("-")
						.append(monthOfYear + 1).append("-").append(
								dayOfMonth));
			}
		};
        itemdate.setOnClickListener(
        	new OnClickListener() {
        		public void onClick(View v) {
        			 DatePickerDialog datePickerDialog = new DatePickerDialog(
        		                 AfterSalesRecordActivity.this,setting
        		                  ,year,month,day);
        		              datePickerDialog.show();
        		}
        	});
        // The picker also opens when the field gains focus, not only on a click.
        itemdate.setOnFocusChangeListener(
            	new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						   if(hasFocus){
							   DatePickerDialog datePickerDialog = new DatePickerDialog(
		        		                 AfterSalesRecordActivity.this,setting
		        		                  ,year,month,day);
							   datePickerDialog.show();
						   }	
					}
            	});
        btnCheckId = findViewById(R.id.checkId);
		btnCheckId.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnCheckId.setEnabled(false);
				// Starts the tick loop: the runnable first runs after one second, reposts itself
				// while timeout is not negative, then dispatches a tick to handle synchronously.
				// The loop runs even when the ID checks below fail, so the button stays disabled
				// until the countdown ends.
				handle.postDelayed(new Runnable() {
					public void run() {
						if (timeout >= 0) {
							handle.postDelayed(this, 1000);
						}
						handle.dispatchMessage(new Message());
					}
				}, 1000);
				// userId must be exactly 18 characters; any other length only shows a toast.
				if (userId.length() != 18)
					Toast.makeText(AfterSalesRecordActivity.this, "请输入正确的身份证号码", Toast.LENGTH_LONG).show();
				else {
					 // An x or X is accepted only at index 17, the last position. indexOf finds
					 // the first occurrence, so an ID with an x at index 3 and another at 17 is
					 // rejected, because indexOf gives 3.
					 if (userId.getText().toString().indexOf("x")>-1||userId.getText().toString().indexOf("X")>-1){
						      if(userId.getText().toString().indexOf("x")!=17){
						    	  if(userId.getText().toString().indexOf("X")!=17){
						    		   Toast.makeText(AfterSalesRecordActivity.this, "请把X或x输入到身份证号的尾部或者不要全是Xx", Toast.LENGTH_LONG).show(); 
						    		   return;
							      }else{
							    	  // Reached when X is at index 17; this logs indexOf("x"),
							    	  // which is -1 when no lowercase x is present.
							    	  Log.i("AfterSalesRecordActivity", String.valueOf(userId.getText().toString().indexOf("x")));
								      } 
							      }
					 } 
					progressDialog = new Dialog(AfterSalesRecordActivity.this,
							R.style.progress_dialog);
					progressDialog.setContentView(R.layout.dialog);
					progressDialog.getWindow().setBackgroundDrawableResource(
							android.R.color.transparent);
					TextView msg = progressDialog
							.findViewById(R.id.id_tv_loadingmsg);
					msg.setText("正在查询...");
					progressDialog.show();
					HttpUtils http = new HttpUtils();
					// The ID is URI-encoded into the idcode query parameter.
					String request_code = Const.Host_client
							+ "selectRegistrar.htm?idcode=" + Uri.encode(userId.getText().toString());
					http.send(HttpRequest.HttpMethod.GET, request_code,
							new RequestCallBack<String>() {
								@Override
								public void onStart() {
								}

								@Override
								public void onLoading(long total,
										long current, boolean isUploading) {
								}

								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {
									progressDialog.dismiss();
									String[] results;
									// The reply is a comma-separated record; a comma at index 0,
									// or no comma at all, counts as no registrant. Positions are 0
									// name, 1 phone, 2 address and 4 device number. The device
									// number is applied only when longer than 10 characters, and
									// position 3 is not read.
									if (responseInfo.result.indexOf(",") >= 1) {
										results = responseInfo.result
												.split(",");
										if (results.length >= 2) {
											if (results[0] != null)
												sname
														.setText(results[0]);
											if (results[1] != null)
												sphone
														.setText(results[1]);
										}
										if (results.length >= 3)
											if (results[2] != null)
												saddress
														.setText(results[2]);
										if (results.length >= 5)
											if (results[4] != null)
												if (results[4].length() > 10)
													mTextView
															.setText(results[4]);
										// Puts the countdown back to its full 4 ticks after a
										// record is found.
										timeout = 4;
									} else
										Toast.makeText(
												AfterSalesRecordActivity.this,
												"没有此身份证登记用户", Toast.LENGTH_LONG)
												.show();
								}

								@Override
								public void onFailure(HttpException error,
										String msg) {
									// Dismisses the dialog before reporting the error message from
									// xUtils.
									progressDialog.dismiss();
									Toast.makeText(AfterSalesRecordActivity.this,
											"查询失败!" + error.getMessage(),
											Toast.LENGTH_LONG).show();
								}
							});
				}
			}
		});
        
		btn = findViewById(R.id.submit);
		// INVISIBLE hides the button but keeps its layout space; the listener below is still
		// attached.
		if (!MyWorkActivity.submitVisible)
			btn.setVisibility(View.INVISIBLE);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
	}
	/**
	 * Builds the afterSales.htm query. Free-text fields go through URLUtils.URLandBase64, while
	 * phone numbers, device number, date and ID use Uri.encode. An empty remark is sent as 无, and
	 * larea comes from Tool.farea rather than from a view.
	 */
	String getSubmitStr() {
		String remarks;
		if (fremarks.getText().length() <= 0)
			remarks = "无";
		else
			remarks = fremarks.getText().toString();
		return "hname=" + URLUtils.URLandBase64(sname.getText().toString())
				+ "&hphone=" + Uri.encode(sphone.getText().toString()) 
				+ "&haddress=" + URLUtils.URLandBase64(saddress.getText().toString())
				+ "&hdeviceid=" + Uri.encode(mTextView.getText().toString()) + "&hfault="
				+ URLUtils.URLandBase64(fault.getText().toString()) 
				+ "&lname="
				+ URLUtils.URLandBase64(fname.getText().toString()) 
				+ "&lphone=" + Uri.encode(fphone.getText().toString()) 
				+ "&ltime=" + Uri.encode(itemdate.getText().toString())
				+ "&larea=" + URLUtils.URLandBase64(Tool.farea) 
				+ "&lremark="
				+ URLUtils.URLandBase64(remarks) 
				+ "&hidcode="
				+ Uri.encode(userId.getText().toString()) 
				+ "&state="
				+ URLUtils.URLandBase64(state.getText().toString());
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Expects the scanner's Intent to carry the code under the result extra. The code fills
		// the device-number field, which submit() requires to be 15 characters long.
		case SCANNING_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				mTextView.setText(bundle.getString("result"));

			}
			break;
		}
	}
	/**
	 * Validates in this order: ID length 18, x/X position, phone length 7 to 13, phone starting
	 * with 0 or 1, address of at least 3 characters, fault of at least 2, non-empty state, and
	 * device number of exactly 15. The first failure shows a toast; only a fully valid form sends
	 * the GET.
	 */
	private void submit() {
		btn.setEnabled(false);
		// Same tick loop as the check button. It starts before validation, so even a rejected form
		// keeps btn disabled until the countdown runs out.
		handle.postDelayed(new Runnable() {
			public void run() {
				if (timeout >= 0) {
					handle.postDelayed(this, 1000);
				}
				handle.dispatchMessage(new Message());
			}
		}, 1000);
		if (userId.length() != 18)
			Toast.makeText(this, "请输入正确的身份证号码", Toast.LENGTH_LONG).show();
		else {
			// The same x/X rule as the lookup check, written as one condition: a present x or X
			// must be first found at index 17.
			if((userId.getText().toString().indexOf("x") > -1 || userId.getText().toString().indexOf("X") > -1)
					&& (userId.getText().toString().indexOf("x") != 17)
					&& (userId.getText().toString().indexOf("X") != 17)){
				Toast.makeText(this, "请把X或x输入到身份证号的尾部或者不要全是Xx",Toast.LENGTH_LONG).show();
			} else if (sphone.getText().length() >= 7 
					&& sphone.getText().length() <= 13) {
				if (!(sphone.getText().toString().startsWith("1") 
						|| sphone.getText().toString().startsWith("0")))
					Toast.makeText(this, "请输入已0开头或者1开头的电话!", Toast.LENGTH_LONG).show();
				else if (saddress.length() < 3)
					Toast.makeText(this, "请输入3个字以上的地址", Toast.LENGTH_LONG).show();
				else if (fault.length() < 2)
					Toast.makeText(this, "请输入2个字以上的故障信息", Toast.LENGTH_LONG).show();
				else if (state.length() <= 0)
					Toast.makeText(this, "售后状态不能为空", Toast.LENGTH_LONG).show();
				else if (mTextView.length() != 15)
					Toast.makeText(this, "设备号必须为15位", Toast.LENGTH_LONG).show();
				else {
					HttpUtils http = new HttpUtils();
					progressDialog = new Dialog(this,
							R.style.progress_dialog);
					progressDialog.setContentView(R.layout.dialog);
					progressDialog.getWindow().setBackgroundDrawableResource(
							android.R.color.transparent);
					TextView msg = progressDialog
							.findViewById(R.id.id_tv_loadingmsg);
					msg.setText("正在登记...");
					progressDialog.show();
					// The whole form travels in the URL query of a GET request.
					String request_code = Const.Host_client
							+ "afterSales.htm?" + getSubmitStr();
					http.send(HttpRequest.HttpMethod.GET, request_code,
							new RequestCallBack<String>() {
								@Override
								public void onStart() {
								}

								@Override
								public void onLoading(long total,
										long current, boolean isUploading) {
								}

								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {
									progressDialog.dismiss();
									// The server answers 0 on success, which closes the screen; 重复
									// means the device number already has a record; any other
									// answer is a generic failure.
									if (responseInfo.result.equals("0")) {
										Toast.makeText(AfterSalesRecordActivity.this,
												"提交成功！", Toast.LENGTH_LONG).show();
										AfterSalesRecordActivity.this.finish();
									}
									else 
									if (responseInfo.result.equals("重复")) 
										Toast.makeText(AfterSalesRecordActivity.this, "提交失败!,此设备号已有数据", Toast.LENGTH_LONG).show();
									else 
										Toast.makeText(AfterSalesRecordActivity.this,
												"提交失败!", Toast.LENGTH_LONG).show();
								}

								@Override
								public void onFailure(HttpException error,
										String msg) {
									progressDialog.dismiss();
									Toast.makeText(AfterSalesRecordActivity.this,
											"提交失败！", Toast.LENGTH_LONG).show();
								}
							});
				}
			} else
				Toast.makeText(this, "请输入7-13位的号码!", Toast.LENGTH_LONG).show();
		}
	}
}
