/*
 * Registers an elderly person's ID card number against a device number, together with the
 * logged-in creator's details. Creator name, phone and area are prefilled from Tool, and the date
 * comes from the DatePicker. The device number can be typed, or filled from a scan result in
 * onActivityResult. The check button looks up the ID on the server and fills name, phone, address,
 * sex and any existing device. Submit validates the ID and device lengths, builds the query with
 * getSubmitStr and sends the registration; both buttons are disabled on click and re-enabled by
 * the shared Handler countdown.
 */
package com.example.churuku;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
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

import java.util.Calendar;

/**
 * 老人注册1 该界面需要输入：老人信息 ，设备号，时间信息，以及登录者信息
 */
public class Register1Activity extends BaseActivity {
	private TextView text1, text2, text4, text5, text6, text7, text8, text9,
			text10, text11;
	private Button submit;
	private TextView mTextView;// 显示设备号码
	private EditText userId;

	private TextView saddress, faddress, fname, fphone, fremarks, sname, sphone;// 老人地址、审核者地址、创建者姓名、创建者电话、创建者备注、老人姓名、老人电话

	private DatePicker fdp;// 创建者时间选择器

	/**
	 * month is zero-based, as it comes from Calendar and DatePicker; getSubmitStr adds 1 when
	 * formatting.
	 */
	private int year, month, day;// 创建者时间信息集

	private Button btn;// 按钮
	private Dialog progressDialog;// 进度条
	// 性别选择组件
	RadioButton boy, girl;
	RadioGroup sex;
	/**
	 * Counts Handler ticks; after four one-second ticks both buttons are re-enabled and the count
	 * is reset to 4 for the next click.
	 */
	private int timeout = 4;// 按钮禁用的倒计时
	/**
	 * Ticks come from the posted Runnable calling dispatchMessage directly. Starting at 4, the
	 * count goes to 3, 2 and 1, then reaches 0 at about four seconds. At 0 both buttons are
	 * enabled, and removeCallbacksAndMessages(null) cancels the Runnable that re-posted itself
	 * just before that tick. Because the check and submit buttons share this counter, running both
	 * at once makes both runnables decrement it.
	 */
	private Handler handle = new Handler() {// 定时器的消息回调机制
		public void handleMessage(android.os.Message msg) {
			timeout--;
			if (timeout <= 0) {// 倒计时结束后重新启用按钮，并停止计时
				timeout = 4;
				btn.setEnabled(true);
				submit.setEnabled(true);
				removeCallbacksAndMessages(null);
			}
			super.handleMessage(msg);
		}
	};

	private int isboy = 1;// 用来标记性别 初始化为1，代表男性 0为女性
	/**
	 * Request code matched in onActivityResult to pick out the scanner's result.
	 */
	private static final int SCANNING_REQUEST_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register1);
		setupview();
	}

	private void setupview() {
		// 首先进行字体设置
		Typeface type0 = Typeface.createFromAsset(getAssets(),
				"fonts/songti.TTF");
		text1 = findViewById(R.id.text1);
		text1.setTypeface(type0);
		text2 = findViewById(R.id.text2);
		text2.setTypeface(type0);
		text4 = findViewById(R.id.text4);
		text4.setTypeface(type0);
		text5 = findViewById(R.id.text5);
		text5.setTypeface(type0);
		text6 = findViewById(R.id.text6);
		text6.setTypeface(type0);
		text7 = findViewById(R.id.text7);
		text7.setTypeface(type0);
		text8 = findViewById(R.id.text8);
		text8.setTypeface(type0);
		text9 = findViewById(R.id.text9);
		text9.setTypeface(type0);
		text10 = findViewById(R.id.text10);
		text10.setTypeface(type0);
		text11 = findViewById(R.id.text11);
		text11.setTypeface(type0);
		submit = findViewById(R.id.submit);
		mTextView = findViewById(R.id.sei);
		userId = findViewById(R.id.userId);
		// 返回按钮
		btn = findViewById(R.id.button_back);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		// 扫描二维码
		btn = findViewById(R.id.scan);

		// btn is reused for three buttons, and each listener is attached right after its
		// findViewById.
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 打开扫描界面扫描条形码或二维码
				Intent openCameraIntent = new Intent();
				openCameraIntent.setClass(Register1Activity.this,
						MipcaActivityCapture.class);
				openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The scanner's answer comes back through onActivityResult under
				// SCANNING_REQUEST_CODE.
				startActivityForResult(openCameraIntent, SCANNING_REQUEST_CODE);
			}
		});

		// 进行控件的实例化
		sname = findViewById(R.id.sname);
		// mTextView and userId are looked up again here, which returns the same views found
		// earlier.
		mTextView = findViewById(R.id.sei);
		userId = findViewById(R.id.userId);
		saddress = findViewById(R.id.saddress);
		faddress = findViewById(R.id.faddress);
		fname = findViewById(R.id.fname);
		fphone = findViewById(R.id.fphone);
		sphone = findViewById(R.id.sphone);
		// 根据选择设置显示哪个
		if (Tool.fphone != null) {
			// Creator fields are prefilled from Tool; a null value is shown as empty text,
			// replacing the layout's default.
			fphone.setText(Tool.fphone);
		} else {
			fphone.setText("");
		}
		if (Tool.fname != null) {
			fname.setText(Tool.fname);
		} else {
			fname.setText("");
		}
		if (Tool.farea != null) {
			faddress.setText(Tool.farea);
		} else {
			faddress.setText("");
		}

		fremarks = findViewById(R.id.remarks);
		// 日期选择器的使用
		fdp = findViewById(R.id.datePicker1);// 获得日期选择器对象
		Calendar c = Calendar.getInstance();// 获得一个日历的实例
		// 初始化日历 ，现在的时间
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DATE);
		// 将日期的值设置为当前系统时间(写法1)
		fdp.init(year, month, day, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				// 每次修改都记住这个值，以后会对这个值 全局利用
				Register1Activity.this.year = year;// 将选中值赋值给全局变量
				// Together with the lines around it, keeps year, month and day in step with the
				// picker so getSubmitStr sends the chosen date; if the user never changes it,
				// today's date is sent.
				Register1Activity.this.month = monthOfYear;
				Register1Activity.this.day = dayOfMonth;
			}
		});
		// 性别的使用
		boy = findViewById(R.id.boy);// 获得男选项操作对象
		girl = findViewById(R.id.girl);// 获得女选项操作对象
		sex = findViewById(R.id.sex);// 获得单选项框操作对象
		sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {// 设置当单选框被选择时，所发生的操作
					// checkedId表示单选框中那个被选中
					public void onCheckedChanged(RadioGroup Group, int checkId) {
						// Any checked id other than the boy button, including girl, sets isboy to
						// 0.
						if (checkId == boy.getId()) {
							isboy = 1;// 选择男生按钮时
						} else {
							isboy = 0;// 选择女生按钮时
						}
					}
				});
		// From here btn refers to the check button, and the Handler countdown re-enables it
		// through this field.
		btn = findViewById(R.id.checkId);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled before validation, so it stays disabled for the countdown
				// even when the ID check below fails.
				btn.setEnabled(false);
				handle.postDelayed(new Runnable() {
							public void run() {
								// timeout小于0时不再继续计时
								if (timeout >= 0) {
									handle.postDelayed(this, 1000);
								}
								handle.dispatchMessage(new Message());
							}

						}, 1000);// 延时1000毫秒 run 方法在UI线程里调用
				// Only an 18-character ID reaches the lookup. If the ID contains x or X, that
				// letter must sit at index 17, the last character: "…1234X" passes, while "12X…"
				// is rejected.
				if (userId.length() != 18) {
					Toast.makeText(Register1Activity.this, "请输入正确的身份证号码", Toast.LENGTH_LONG)
							.show();
				} else {
					if (userId.getText().toString().indexOf("x") > -1
							|| userId.getText().toString().indexOf("X") > -1) {
						if (userId.getText().toString().indexOf("x") == 17
								|| userId.getText().toString().indexOf("X") == 17) {

						} else {
							Toast.makeText(Register1Activity.this,
									"请把X或x输入到身份证号的尾部或者不要全是Xx", Toast.LENGTH_LONG).show();
							return;
						}
					}
					progressDialog = new Dialog(Register1Activity.this,
							R.style.progress_dialog);
					progressDialog.setContentView(R.layout.dialog);
					progressDialog.getWindow().setBackgroundDrawableResource(
							android.R.color.transparent);
					TextView msg = progressDialog
							.findViewById(R.id.id_tv_loadingmsg);
					msg.setText("正在查询...");
					progressDialog.show();
					HttpUtils httpUtils = new HttpUtils();
					// The ID is passed through Uri.encode because it goes straight into the query
					// string.
					String request_code = "http://203.0.113.10/hiwatchclient/selectRegistrar.htm"
							+ "?idcode=" + Uri.encode(userId.getText().toString());

					httpUtils.send(HttpRequest.HttpMethod.GET, request_code,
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
									// A reply with a comma after its first character is split into
									// name, phone, address, sex code (1 checks boy, 2 checks girl)
									// and device number. A shorter reply fills only the fields it
									// contains.
									if (responseInfo.result.indexOf(",") >= 1) {
										String[] results = responseInfo.result
												.split(",");
										if (results.length >= 2) {
											if (results[0] != null) {
												sname.setText(results[0]);
											}
											if (results[1] != null) {
												sphone.setText(results[1]);
											}
										}
										if (results.length >= 3
												&& results[2] != null) {
											saddress.setText(results[2]);
										}
										if (results.length >= 4
												&& results[3] != null) {
											if (results[3].equals("1")) {
												boy.setChecked(true);
											}
											if (results[3].equals("2")) {
												girl.setChecked(true);
											}
										}
										if (results.length >= 5
												&& results[4] != null) {
											// A device number is shown only when it is longer than
											// 10 characters, and a toast then warns that this ID
											// already has a device.
											if (results[4].length() > 10) {
												mTextView.setText(results[4]);
												Toast.makeText(
														Register1Activity.this,
														"此身份证已经有一个设备", Toast.LENGTH_LONG)
														.show();
											}
										}
										// Resets the countdown, so the buttons come back four
										// ticks after the reply rather than after the original
										// click.
										timeout = 4;
									} else {
										// A reply with no comma after its first character, such as
										// an empty one, is reported as no registered person for
										// this ID.
										Toast.makeText(
												Register1Activity.this,
												"没有此身份证登记用户", Toast.LENGTH_LONG).show();
									}
								}

								@Override
								public void onFailure(HttpException error,
										String msg) {
									progressDialog.dismiss();
									Toast.makeText(Register1Activity.this,
											"查询失败!" + error.getMessage(), Toast.LENGTH_LONG)
											.show();
								}
							});
				}
			}
		});

		submit.setOnClickListener(new View.OnClickListener() {// 点击提交按钮时
					@Override
					public void onClick(View v) {
						submit();
					}
				});
	}

	// 返回所有需要的字符串
	String getSubmitStr() {

		String userIdRemarks;
		// An empty remark is replaced with 无, so the remark parameter is never empty.
		if (fremarks.getText().length() <= 0) {
			userIdRemarks = "无";
		} else {
			userIdRemarks = fremarks.getText().toString();
		}
		// month is sent as month + 1: a date picked as the 5th of March has month 2 and is sent as
		// year-3-5. The remark goes through URLUtils.URLandBase64, while the other values use
		// Uri.encode.
		return "phone=" + Uri.encode(fphone.getText().toString()) + "&idcode="
				+ Uri.encode(userId.getText().toString()) + "&updatetime=" + year + "-" + (month + 1)
				+ "-" + day + "&remark=" + URLUtils.URLandBase64(userIdRemarks)
				+ "&deviceid=" + Uri.encode(mTextView.getText().toString());
	}

	// 扫描二维码返回的数据，需要进行处理
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SCANNING_REQUEST_CODE:
			// Only a successful scan replaces the device text; a cancelled scan keeps whatever was
			// typed.
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				// 显示扫描到的内容
				mTextView.setText(bundle.getString("result"));
			}
			break;
		}
	}

	private void submit() {
		// Uses the same disable-and-countdown as the check button; it starts before validation, so
		// a rejected submit still re-enables the button after the countdown.
		submit.setEnabled(false);
		handle.postDelayed(new Runnable() {
					public void run() {
						// timeout小于0时不再继续计时
						if (timeout >= 0) {
							handle.postDelayed(this, 1000);
						}
						handle.dispatchMessage(new Message());
					}

				}, 1000);// 延时1000毫秒 run 方法在UI线程里调用
		if (userId.length() != 18) {
			Toast.makeText(Register1Activity.this, "请输入正确的身份证号码", Toast.LENGTH_LONG).show();
			return;
		}
		// Applies the same trailing-letter rule as the lookup: a lowercase x at index 17 passes,
		// otherwise an uppercase X at index 17 passes and is logged, and anything else is
		// rejected.
		if (userId.getText().toString().indexOf("x") > -1
				|| userId.getText().toString().indexOf("X") > -1) {
			if (userId.getText().toString().indexOf("x") == 17) {

			} else if (userId.getText().toString().indexOf("X") == 17) {
				Log.i("Register1Activity", userId.getText().toString()
						.indexOf("x")
						+ "");
			} else {
				Toast.makeText(Register1Activity.this, "请把X或x输入到身份证号的尾部或者不要全是Xx",
						Toast.LENGTH_LONG).show();
				return;
			}
		}
		// The device number must be exactly 15 characters, whether it was typed or scanned.
		if (mTextView.length() != 15) {
			Toast.makeText(Register1Activity.this, "设备号小于15位或者大于15位", Toast.LENGTH_LONG)
					.show();
			return;
		}

		HttpUtils httpUtils = new HttpUtils();
		progressDialog = new Dialog(Register1Activity.this,
				R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("正在登记...");
		progressDialog.show();
		// All registration data travels in the GET query string produced by getSubmitStr.
		String request_code = "http://203.0.113.10/hiwatchclient/regOldman.htm" + "?"
				+ getSubmitStr();

		httpUtils.send(HttpRequest.HttpMethod.GET, request_code,
				new RequestCallBack<String>() {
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
						// The reply text decides the outcome: "1" is success and closes the
						// screen, 重复 means the ID already has a device, and anything else is a
						// generic failure.
						if (responseInfo.result.equals("1")) {
							Toast.makeText(Register1Activity.this, "提交成功！", Toast.LENGTH_LONG)
									.show();
							finish();
						} else if (responseInfo.result.equals("重复")) {
							Toast.makeText(Register1Activity.this,
									"提交失败!,此身份证已绑定了一个设备", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(Register1Activity.this, "提交失败!", Toast.LENGTH_LONG)
									.show();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A network failure only dismisses the dialog and shows a toast; the
						// submit button comes back through the countdown.
						progressDialog.dismiss();
						Toast.makeText(Register1Activity.this, "提交失败！", Toast.LENGTH_LONG).show();
					}
				});
	}

}
