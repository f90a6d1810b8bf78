/*
 * Covers the screens reached after signing in: menu tiles, the about screen, looking up a person
 * by ID number, binding a device once, and filling the device from a scanned code. Person data
 * comes from the server, and registrar fields come from the values set by signedIn.
 */
package com.example.churuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public class BehindSignInTest extends AppCase {
    @Before
    public void signIn() {
        signedIn("13600000001");
    }

    @Test
    public void menuTilesOpenTheirScreens() {
        // Each of the four tiles must show its title and an icon, and clicking it must start its
        // screen.
        GridActivity menu = Robolectric.setupActivity(GridActivity.class);
        GridView grid = menu.findViewById(R.id.main_grid);
        String[] titles = {"发货登记", "售后记录", "我的工作", "关于软件"};
        Class<?>[] screens = {Register1Activity.class, AfterSalesRecordActivity.class, MyWorkActivity.class,
                AboutActivity.class};
        assertEquals(4, grid.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            assertEquals(titles[i], ((TextView) tile.findViewById(R.id.grid_title)).getText().toString());
            assertNotNull(((ImageView) tile.findViewById(R.id.grid_image)).getDrawable());
            grid.performItemClick(tile, i, i);
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        // The app name and the version name, on separate lines.
        assertEquals("出入库\n版本 1.0", text(about, R.id.about_text));
        about.findViewById(R.id.button_back).performClick();
        assertTrue(about.isFinishing());
    }

    /**
     * Opens a fresh form and starts the lookup; callers wait for the outcome themselves.
     */
    private static Register1Activity lookUp(String idcode) {
        Register1Activity form = Robolectric.setupActivity(Register1Activity.class);
        type(form, R.id.userId, idcode);
        form.findViewById(R.id.checkId).performClick();
        return form;
    }

    @Test
    public void lookUpAPersonWithABoundWatch() {
        // A bound person fills name, phone, address, gender and device, while the registrar fields
        // come from the signed-in values.
        Register1Activity form = lookUp("110101194803034321");
        waitForToast("此身份证已经有一个设备");
        assertEquals("王芳", text(form, R.id.sname));
        assertEquals("13800000003", text(form, R.id.sphone));
        assertEquals("北京市朝阳区望京3号", text(form, R.id.saddress));
        assertTrue(((RadioButton) form.findViewById(R.id.girl)).isChecked());
        assertEquals("860000000000001", text(form, R.id.sei));
        assertEquals("13600000001", text(form, R.id.fphone));
        assertEquals("赵登记", text(form, R.id.fname));
        assertEquals("东城区", text(form, R.id.faddress));
    }

    @Test
    public void lookUpChecksTheIdNumber() {
        // An unknown 18-character ID is reported as not registered; 17 characters, or an X
        // anywhere but last, are refused before any lookup.
        lookUp("110101190001010000");
        waitForToast("没有此身份证登记用户");
        Register1Activity form = lookUp("11010119000101000");
        waitForToast("请输入正确的身份证号码");
        type(form, R.id.userId, "1101011900010X0000");
        clickFor(form, R.id.checkId, "请把X或x输入到身份证号的尾部或者不要全是Xx");
    }

    @Test
    public void bindAWatchOnce() {
        Register1Activity form = lookUp("11010119520202567X");
        waitFor(() -> text(form, R.id.sname).equals("李秀英"));
        // Fourteen digits are refused; fifteen are accepted, and a second submit for the same ID
        // is refused once it is bound.
        type(form, R.id.sei, "86000000000001");
        clickFor(form, R.id.submit, "设备号小于15位或者大于15位");
        type(form, R.id.sei, "860000000000011");
        clickFor(form, R.id.submit, "提交成功！");
        assertTrue(form.isFinishing());
        timerStops(form);
        Register1Activity again = lookUp("11010119520202567X");
        waitForToast("此身份证已经有一个设备");
        assertEquals("860000000000011", text(again, R.id.sei));
        clickFor(again, R.id.submit, "提交失败!,此身份证已绑定了一个设备");
    }

    @Test
    public void scannedCodeFillsTheDevice() throws Exception {
        Register1Activity form = Robolectric.setupActivity(Register1Activity.class);
        form.findViewById(R.id.scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(form).getNextStartedActivityForResult();
        // The permission must be granted before the capture screen is built, so its onResume opens
        // the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MipcaActivityCapture> capture =
                Robolectric.buildActivity(MipcaActivityCapture.class, scan.intent).setup();
        Camera camera = ReflectionHelpers.getField(capture.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("860000000000099", BarcodeFormat.QR_CODE, size.width, size.height);
        // A preview frame holds width times height luminance bytes plus half that again of colour
        // bytes, so a 640 by 480 preview would give 460800. The code is drawn in the luminance
        // part as 0 for black and 255 for white, and 128 leaves the colour neutral.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        // A decodable frame makes the screen finish at once; pausing it releases the camera, and
        // its OK result, handed back to the form, fills the device field.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(capture.get().isFinishing());
        capture.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(Activity.RESULT_OK, shadowOf(capture.get()).getResultCode());
        shadowOf(form).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture.get()).getResultIntent());
        assertEquals("860000000000099", text(form, R.id.sei));
    }
}
