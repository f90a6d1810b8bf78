/*
 * Shows the logged-in phone's after-sales work records as a paged list with pull-to-refresh, and
 * opens the detail screen for one record. setData fetches one page for Tool.fphone and parses the
 * JSON array into four-string rows. It appends those rows to the static array that the
 * MyBtnListView adapter displays. Refresh resets paging to page 1 and reloads, while load-more
 * fetches the next page only while hasMore is true. A row's look button passes its values to
 * openRecord, which fills the public static gz fields and submitVisible before starting
 * AfterSalesRecordActivity.
 */
package com.example.churuku;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.melmelia.GridView.OnRefreshListener;
import com.melmelia.GridView.RefreshableView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的工作任务
 * 
 */
public class MyWorkActivity extends BaseActivity {
	// 构造一个将要要显示的字符串数组
	private static ArrayList<String[]> array = new ArrayList<String[]>();

	private Button btn;
	private Dialog progressDialog;
	RefreshableView refreshableView;
	/**
	 * Scratch slot for the row being built in onSuccess; a fresh array is assigned for each
	 * record, so rows in array never share storage.
	 */
	private static String[] info;
	/**
	 * Becomes false when a reply has fewer than 10 records or no comma; load-more then shows the
	 * end-of-data footer instead of sending another request.
	 */
	private boolean hasMore = true;
	/**
	 * Page number for the next request: setData sends it and then increments it, onFailure steps
	 * it back, and refresh resets it to 1.
	 */
	private int page = 1;// 起始数据标识
	// 传递给记录界面的显示数据
	public static String gzuserId;
	public static String gzname;
	public static String gzphone;
	public static String gzarea;
	public static String gzsei;
	public static String gzfault;
	public static String remark;
	public static String gztime;
	public static String gzstate;

	public static boolean submitVisible = true;// 进入记录界面时置为false

	private MyBtnListView adapter = null;// 显示工作记录的数据适配器

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mywork);
		setupview();
		setData();
	}

	/**
	 * array is static, so it can still hold rows from an earlier instance; clearing it first
	 * starts the list empty. The adapter keeps this same list reference, so later additions appear
	 * after notifyDataSetChanged.
	 */
	private void setupview() {
		array.clear();
		adapter = new MyBtnListView(array, MyWorkActivity.this);
		refreshableView = findViewById(R.id.Refresviewflow);
		// MyBtnListView是继承baseAdapter的Adapter
		refreshableView.setAdapter(adapter);

		refreshableView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The background sleep only delays the reset so the refresh header stays visible;
				// onPostExecute then runs on the UI thread.
				new AsyncTask<Void, Void, Void>() {
					protected Void doInBackground(Void... params) {
						SystemClock.sleep(1000);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						refreshableView.onRefreshFinish();
						// Clearing the rows and resetting hasMore and page before setData makes
						// the reload request page 1 again instead of appending.
						array.clear();
						hasMore = true;
						page = 1;
						setData();
						// 底部视图数据恢复
						TextView tex = refreshableView
								.findViewById(R.id.footertext);
						// The footer may still show the all-loaded text from an earlier end of
						// list, so it is restored to the loading text.
						tex.setText("正在加载中...");
					};
				}.execute();
			}

			@Override
			public void onLoadMore() {
				new AsyncTask<Void, Void, Void>() {
					protected Void doInBackground(Void... params) {
						SystemClock.sleep(2000);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						adapter.notifyDataSetChanged();
						refreshableView.onRefreshFinish();
						// Once hasMore is false, no further request is sent, and the footer text
						// is the only feedback.
						if (hasMore) {
							setData();
						} else {
							TextView tex = refreshableView
									.findViewById(R.id.footertext);
							tex.setText("已加载完所有数据");
						}
					}
				}.execute();
			}
		});

		btn = findViewById(R.id.button_back);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The static record fields and submitVisible are reset so they no longer hold the
				// last opened record after leaving this screen.
				gzname = null;
				gzphone = null;
				gzarea = null;
				gzuserId = null;
				gzsei = null;
				gzfault = null;
				remark = null;
				gztime = null;
				gzstate = null;
				submitVisible = true;
				back();
			}
		});
	}

	private void openRecord(String time, String record, String state) {
		// record is the comma-joined string built in setData, in the order userId, name, phone,
		// address, device id, fault, remark. For example, "id,A,138,addr,dev,f,无备注" gives gzarea
		// "addr" and gzsei "dev".
		String[] fields = record.split(",");

		gzuserId = fields[0];
		gzname = fields[1];
		gzphone = fields[2];
		gzsei = fields[4];
		gzfault = fields[5];
		gzarea = fields[3];
		remark = fields[6];
		gztime = time;

		gzstate = state;
		// Marks the record screen as opened from this list; the back button sets it to true again.
		submitVisible = false;

		enterNext(AfterSalesRecordActivity.class);

	}

	// 设置数据
	private void setData() {
		progressDialog = new Dialog(MyWorkActivity.this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("正在查询...");
		progressDialog.show();
		HttpUtils httpUtils = new HttpUtils();
		// A two-second cache expiry and two-second connect and read timeouts keep a stalled page
		// request short; a timeout ends in onFailure.
		httpUtils.configCurrentHttpCacheExpiry(2 * 1000L);
		httpUtils.configTimeout(2 * 1000);
		httpUtils.configSoTimeout(2 * 1000);
		String request_code = "http://203.0.113.10/hiwatchclient/selectafterSales.htm"
				+ "?lphone=" + Uri.encode(Tool.fphone) + "&page=" + page;
		// page is advanced before the reply arrives; onFailure undoes this so the same page is
		// requested on the next load.
		page++;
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
						try {
							// A reply containing records has a comma after its first character,
							// while an empty array "[]" has none and takes the else branch.
							if (responseInfo.result.indexOf(",") >= 1) {
								JSONArray records = new JSONArray(
										responseInfo.result);
								// 当少于10条数据的时候显示加载完所有数据
								if (records.length() < 10) {
									hasMore = false;
								}
								for (int i = 0; i < records.length(); i++) {
									JSONObject json = records.getJSONObject(i);
									info = new String[4];
									info[0] = json.getString("hname");
									info[1] = json.getString("ltime");
									info[2] = json.getString("state");
									// Each row is {name, time, state, record}, and record joins
									// seven fields for openRecord. An empty lremark is replaced by
									// the placeholder 无备注, so the seventh field is never empty.
									if (json.getString("lremark").equals("")) {
										info[3] = json.getString("hidcode")
												+ ","
												+ info[0]
												+ ","
												+ json.getString("hphone")
												+ ","
												+ json.getString("haddress")
												+ ","
												+ json.getString("hdeviceid")
												+ ","
												+ json.getString("hfault")
												+ "," + "无备注";
									} else {
										info[3] = json.getString("hidcode")
												+ ","
												+ info[0]
												+ ","
												+ json.getString("hphone")
												+ ","
												+ json.getString("haddress")
												+ ","
												+ json.getString("hdeviceid")
												+ ","
												+ json.getString("hfault")
												+ "," + json.getString("lremark");
									}
									// Rows are appended, so pages from load-more build up below
									// the earlier ones.
									array.add(info);
								}
								adapter.notifyDataSetChanged();
							} else {
								hasMore = false;// 空数组：没有更多数据
							}
						} catch (JSONException e) {
							// A malformed body is only logged; rows parsed before the failing
							// record stay in array, but the adapter is not notified.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						progressDialog.dismiss();
						page--;// 这一页没有取到，下次重新请求
					}
				});
	}



	/**
	 * Adapter over the activity's row list, which it holds by reference rather than copying.
	 */
	public class MyBtnListView extends BaseAdapter {

		private LayoutInflater inflater;// 得到一个LayoutInfalter对象用来导入布局
		// 定义一个ArrayList数组对象，然后传递值过来
		private ArrayList<String[]> array = new ArrayList<String[]>();
		private Context context;// 用来传递从其他activity获得的context值

		/* 构造函数 */
		public MyBtnListView(ArrayList<String[]> array, Context context) {
			this.inflater = LayoutInflater.from(context);
			// 将数据保存在全局变量中
			this.array = array;
			this.context = context;
		}

		// 重写baseAdapter必备的四个方法
		@Override
		public int getCount() {
			return array.size();
		}

		@Override
		public Object getItem(int position) {
			return array.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call and convertView is ignored, so each
			// listener captures that row's own TextViews.
			View view = inflater.inflate(R.layout.itemlist, null);
			// 分别获得控件,为后继赋值做准备
			final TextView name = view.findViewById(R.id.gzname);
			final TextView date = view.findViewById(R.id.gzdate);
			final TextView state = view.findViewById(R.id.gzstate);
			// 进行赋值
			name.setText(array.get(position)[0]);
			// The record string is stored in the name view's tag so the click handler can recover
			// it without indexing array again.
			name.setTag(array.get(position)[3]);
			date.setText(array.get(position)[1]);
			state.setText(array.get(position)[2]);
			Button lookButton = view.findViewById(R.id.gzlook);
			lookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Values are read back from the row's views at click time, so openRecord
					// receives exactly what the row shows.
					openRecord(date.getText().toString(), name.getTag()
							.toString(), state.getText().toString());
				}
			});

			return view;
		}
	}
}
