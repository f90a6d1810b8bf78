/*
 * Drives the after-sales record screen and the my-work list against the local server. A record is
 * saved once per device, and invalid fields are refused with a toast before anything is sent. The
 * refreshable list pages, recovers from a failed load, refreshes and opens a record read-only.
 * Each test starts signed in, and the helpers lookUpAndScan, loadMore and pull supply the clicks,
 * scrolls and drags the screens need.
 */
package com.example.churuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melmelia.GridView.OnRefreshListener;
import com.melmelia.GridView.RefreshableView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AfterSalesTest extends AppCase {
    @Before
    public void signIn() {
        signedIn("13500000001");
    }

    /**
     * Waiting for the person's name shows the server lookup has finished before the scan is fed
     * in; the fault text is filled so the form passes its own checks.
     */
    private static AfterSalesRecordActivity lookUpAndScan(String device) {
        AfterSalesRecordActivity form = Robolectric.setupActivity(AfterSalesRecordActivity.class);
        type(form, R.id.userId, "110101194803034321");
        form.findViewById(R.id.checkId).performClick();
        waitFor(() -> text(form, R.id.shname).equals("王芳"));
        form.findViewById(R.id.scan).performClick();
        // The intent that the scan button started is answered directly, so the device string
        // arrives as if the capture screen had returned it.
        Intent scan = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", device));
        type(form, R.id.fault_information, "屏幕不亮");
        return form;
    }

    @Test
    public void recordServiceOncePerDevice() {
        AfterSalesRecordActivity form = lookUpAndScan("860000000000021");
        assertEquals("13800000003", text(form, R.id.shphone));
        assertEquals("北京市朝阳区望京3号", text(form, R.id.shaddress));
        assertEquals("860000000000021", text(form, R.id.shsei));
        form.findViewById(R.id.timedate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month index 2 appears as 3 in the field, written
        // without leading zeros.
        picker.updateDate(2026, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the date callback run before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2026-3-5", text(form, R.id.timedate));
        // A long address checks that the whole text is stored: the registrar's first page of
        // records must contain it after submitting.
        String address = "北京市朝阳区望京街道望京西园三区三百一十二号楼二单元五层";
        type(form, R.id.shaddress, address);
        clickFor(form, R.id.submit, "提交成功！");
        assertTrue(form.isFinishing());
        // The finished screen must leave no pending timer message behind.
        timerStops(form);
        assertTrue(http("selectafterSales.htm?lphone=13500000001&page=1").contains(address));
        // A second submit for the same device is refused as a duplicate.
        clickFor(lookUpAndScan("860000000000021"), R.id.submit, "提交失败!,此设备号已有数据");
    }

    @Test
    public void recordChecksItsFieldsAndSendsNothing() {
        AfterSalesRecordActivity form = Robolectric.setupActivity(AfterSalesRecordActivity.class);
        // Each row gives a field, a bad value, a good value and the expected toast. Every field is
        // first filled with its good value, so each submit fails only on that row's bad field, and
        // the good value is restored before the next row.
        Object[][] checks = {
            {R.id.userId, "11010119480303432", "110101194803034321", "请输入正确的身份证号码"},
            {R.id.userId, "1101011948030X4321", "110101194803034321", "请把X或x输入到身份证号的尾部或者不要全是Xx"},
            {R.id.shphone, "138000", "13800000003", "请输入7-13位的号码!"},
            {R.id.shphone, "23800000003", "13800000003", "请输入已0开头或者1开头的电话!"},
            {R.id.shaddress, "望京", "北京市朝阳区望京3号", "请输入3个字以上的地址"},
            {R.id.fault_information, "坏", "屏幕不亮", "请输入2个字以上的故障信息"},
            {R.id.state, "", "受理登记", "售后状态不能为空"},
            {R.id.shsei, "86000000000003", "860000000000031", "设备号必须为15位"},
        };
        for (Object[] check : checks) {
            type(form, (Integer) check[0], (String) check[2]);
        }
        for (Object[] check : checks) {
            type(form, (Integer) check[0], (String) check[1]);
            clickFor(form, R.id.submit, (String) check[3]);
            type(form, (Integer) check[0], (String) check[2]);
        }
        // No dialog ever appeared, which the test takes to mean no submission started.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static void loadMore(RefreshableView list) {
        // With the last data row at the top, the footer at the final position becomes visible; the
        // idle state is fed in directly, since no real fling happens.
        list.setSelection(list.getCount() - 2); // the last row at the top shows the footer
        waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Same x for both events; only the y difference matters to RefreshableView, so to minus from
     * must exceed 100 to refresh.
     */
    private static void pull(View view, float from, float to) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, from, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, to, 0));
    }

    @Test
    public void myWorkPagesThroughRecordsAndOpensOne() throws Exception {
        signedIn("13500000002");
        // Twelve records are posted straight to the server. Each has its own device number, and
        // its ID ends in i % 10, so record 1's ID ends in 1; "0" means the server accepted it.
        for (int i = 1; i <= 12; i++) {
            assertEquals("0", http("afterSales.htm?hname=" + URLUtils.URLandBase64("老人" + i) + "&hphone=13800000009"
                    + "&haddress=" + URLUtils.URLandBase64("北京市") + "&hdeviceid=8600000000001" + (10 + i)
                    + "&hfault=" + URLUtils.URLandBase64("不亮") + "&lname=" + URLUtils.URLandBase64("赵登记")
                    + "&lphone=13500000002&ltime=2026-1-" + i + "&larea=" + URLUtils.URLandBase64("东城区")
                    + "&lremark=&hidcode=11010119000101000" + (i % 10) + "&state=" + URLUtils.URLandBase64("已处理")));
        }
        MyWorkActivity work = Robolectric.setupActivity(MyWorkActivity.class);
        RefreshableView list = work.findViewById(R.id.Refresviewflow);
        // Eleven is ten rows plus the footer; the second page adds the last two rows to make 13,
        // and a third load finds none and changes the footer text.
        waitFor(() -> list.getCount() == 11);
        // With the proxy on a closed port the load fails and a dialog appears and closes. The next
        // load still brings 13 rows, so the screen must have called onRefreshFinish after the
        // failure, otherwise the loading flag would block it.
        useServer(closedPort());
        Dialog before = ShadowDialog.getLatestDialog();
        loadMore(list);
        waitFor(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
        useTheServer();
        loadMore(list);
        waitFor(() -> list.getCount() == 13);
        loadMore(list);
        waitFor(() -> text(work, R.id.footertext).equals("已加载完所有数据"));
        list.setSelection(0);
        waitFor(() -> list.getFirstVisiblePosition() == 0);
        // A 390-pixel pull from the top reloads only the first page: back to 11 entries with the
        // footer reset.
        pull(list, 10, 400);
        waitFor(() -> list.getCount() == 11 && text(work, R.id.footertext).equals("正在加载中..."));

        // Opening the first record shows the empty remark as its placeholder text, a disabled
        // device field and a hidden submit button: a read-only view.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("老人1", ((TextView) row.findViewById(R.id.gzname)).getText().toString());
        row.findViewById(R.id.gzlook).performClick();
        AfterSalesRecordActivity record = Robolectric.buildActivity(AfterSalesRecordActivity.class,
                shadowOf(work).getNextStartedActivity()).setup().get();
        assertEquals("110101190001010001", text(record, R.id.userId));
        assertEquals("无备注", text(record, R.id.slremarks));
        assertEquals("2026-1-1", text(record, R.id.timedate));
        assertFalse(record.findViewById(R.id.shsei).isEnabled());
        assertEquals(View.INVISIBLE, record.findViewById(R.id.submit).getVisibility());

        work.findViewById(R.id.button_back).performClick();
        assertTrue(work.isFinishing());
        // A record screen opened afterwards starts empty with submit visible, so the read-only
        // state did not carry over.
        AfterSalesRecordActivity fresh = Robolectric.setupActivity(AfterSalesRecordActivity.class);
        assertEquals("", text(fresh, R.id.userId));
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.submit).getVisibility());
    }

    @Test
    public void pullAndLoadMoreFireOnceUntilFinished() {
        // With an empty adapter the footer is the only row, so position 0 is both first and last
        // visible.
        Activity screen = Robolectric.setupActivity(Activity.class);
        RefreshableView list = new RefreshableView(screen, null);
        list.setAdapter(new ArrayAdapter<String>(screen, 0));
        screen.setContentView(list);
        int[] calls = new int[2];
        list.setOnRefreshListener(new OnRefreshListener() {
            public void onRefresh() {
                calls[0]++;
            }

            public void onLoadMore() {
                calls[1]++;
            }
        });
        waitFor(() -> list.getLastVisiblePosition() == 0);
        // In each round the 40-pixel pull does nothing, the first 390-pixel pull refreshes, and
        // the second is blocked; of the two idle events only one loads. onRefreshFinish clears
        // both flags, so each count equals the round number.
        for (int round = 1; round <= 2; round++) {
            pull(list, 10, 50);
            pull(list, 10, 400);
            pull(list, 10, 400);
            list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            assertEquals(round, calls[0]);
            assertEquals(round, calls[1]);
            list.onRefreshFinish();
        }
    }
}
