/*
 * Covers the screens reached before signing in: splash and update check, login, sign-up and
 * password reset, all against the shared server. Accounts are created through registrar with the
 * texted code read from the server's output. Each test uses its own phone numbers because the
 * server and its data persist across tests.
 */
package com.example.churuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.example.rippleeffectview.UpdateManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class BeforeSignInTest extends AppCase {
    /**
     * Passes once the latest alert dialog is showing with exactly this message.
     */
    private static void splashShows(String message) {
        Robolectric.setupActivity(SplashActivity.class);
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
        });
    }

    @Test
    public void splashOpensLoginWhenNoUpdateIsNeeded() {
        // With newest and required both at the app's version, the splash finishes and starts
        // login.
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        waitFor(splash::isFinishing);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashAsksForAnUpgradeOrReportsTheNetwork() throws Exception {
        // A server requiring a newer version makes the splash ask for an upgrade; a closed port
        // makes it report the network instead.
        useServer(start("1.1", "1.1"));
        splashShows("有新的软件,请升级！");
        useServer(closedPort());
        splashShows("网络连接失败，请检查网络！");
    }

    @Test
    public void updateIsOfferedOnWifiOnlyWhenNewer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected WIFI plus disconnected mobile makes checkNetworkConnection true.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        boolean wifi = SplashActivity.checkNetworkConnection(app);
        assertTrue(wifi);
        UpdateManager updates = new UpdateManager(app);
        // The default server has nothing newer, so no address; a server whose newest is above the
        // app's version answers with the package address.
        assertNull(updates.checkUpdate(wifi));
        useServer(start("1.2", "1.0"));
        assertEquals("http://203.0.113.1/platform/churuku-1.2.apk", updates.checkUpdate(wifi));
        // With false no request is made and the result is null.
        assertNull(updates.checkUpdate(false));
        // Once mobile also reports connected, the check answers false.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        assertFalse(SplashActivity.checkNetworkConnection(app));
    }

    /**
     * Opens a fresh login screen, fills both fields and waits for the given toast.
     */
    private static LoginActivity signIn(String phone, String password, String toast) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.login_edit_phone, phone);
        type(login, R.id.login_edit_pwd, password);
        clickFor(login, R.id.user_to_login1, toast);
        return login;
    }

    @Test
    public void registrarIsRefusedTheRightOfUse() {
        registrar("13700000001", "secret1");
        // The account exists and the password matches, yet it lacks the right of use, so the
        // screen starts nothing.
        LoginActivity login = signIn("13700000001", "secret1", "您暂未获得本软件的使用权！");
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordEmptyFieldOrNetworkFailureLetsTryAgain() throws Exception {
        registrar("13700000002", "secret2");
        LoginActivity login = signIn("13700000002", "secret3", "请输入正确的用户名和密码！");
        // The login button is usable again only after the screen's timer has stopped.
        timerStops(login);
        assertTrue(login.findViewById(R.id.user_to_login1).isEnabled());
        type(login, R.id.login_edit_pwd, "");
        clickFor(login, R.id.user_to_login1, "请输入正确的用户名和密码！");
        // A failed connection gives its own toast, closes the progress dialog and restores the
        // button's label.
        useServer(closedPort());
        type(login, R.id.login_edit_pwd, "secret2");
        clickFor(login, R.id.user_to_login1, "登录失败！");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("登录", text(login, R.id.user_to_login1));
        timerStops(login);
        assertTrue(login.findViewById(R.id.user_to_login1).isEnabled());
    }

    @Test
    public void savedUserFillsTheFields() {
        // Saved credentials under these keys in the "QR_CodeScan" preferences are filled into the
        // login fields.
        RuntimeEnvironment.getApplication().getSharedPreferences("QR_CodeScan", Context.MODE_PRIVATE).edit()
                .putString("username", "13700000003").putString("pwds", "secret4").commit();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("13700000003", text(login, R.id.login_edit_phone));
        assertEquals("secret4", text(login, R.id.login_edit_pwd));
    }

    @Test
    public void signUpWithTheTextedCode() {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        type(register, R.id.login_edit_phone2, "13700000004");
        String code = sms("13700000004", () -> clickFor(register, R.id.user_to_send_code, "验证码正在下发，请等待！"));
        // A code with an extra leading character is refused; the exact texted code then succeeds
        // and closes the screen.
        type(register, R.id.login_edit_code, "x" + code);
        type(register, R.id.login_edit_pwd, "secret5");
        type(register, R.id.login_edit_name, "钱多多");
        type(register, R.id.login_edit_area, "西城区");
        clickFor(register, R.id.user_to_find, "注册失败!");
        type(register, R.id.login_edit_code, code);
        clickFor(register, R.id.user_to_find, "注册成功!");
        assertTrue(register.isFinishing());
    }

    @Test
    public void signUpChecksItsFields() {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        // Each click shows only the first failing check, so fields are fixed one at a time: a
        // 7-digit phone, a leading 2, no code, a 5-character password, a 1-character name, then an
        // empty area.
        type(register, R.id.login_edit_phone2, "1370000");
        clickFor(register, R.id.user_to_send_code, "请输入11位的号码!");
        clickFor(register, R.id.user_to_find, "请输入11位的手机号码!");
        type(register, R.id.login_edit_phone2, "23700000005");
        clickFor(register, R.id.user_to_send_code, "请输入已0开头或者1开头的电话!");
        type(register, R.id.login_edit_phone2, "13700000005");
        clickFor(register, R.id.user_to_find, "请输入验证码!");
        type(register, R.id.login_edit_code, "123456");
        type(register, R.id.login_edit_pwd, "12345");
        clickFor(register, R.id.user_to_find, "请输入6位数的密码!");
        type(register, R.id.login_edit_pwd, "123456");
        type(register, R.id.login_edit_name, "钱");
        clickFor(register, R.id.user_to_find, "请输入2-4个字的姓名!");
        type(register, R.id.login_edit_name, "钱多多");
        clickFor(register, R.id.user_to_find, "所属区域不能为空!");
    }

    /**
     * Both outcomes close the screen, so each attempt opens a fresh one.
     */
    private static void resetPassword(String code, String password, String toast) {
        FindPwdActivity find = Robolectric.setupActivity(FindPwdActivity.class);
        type(find, R.id.login_edit_phone, "13700000006");
        type(find, R.id.login_edit_code, code);
        type(find, R.id.login_edit_pwd, password);
        clickFor(find, R.id.user_to_find, toast);
        assertTrue(find.isFinishing());
    }

    @Test
    public void resetThePasswordAndSignInWithIt() {
        registrar("13700000006", "secret6");
        FindPwdActivity find = Robolectric.setupActivity(FindPwdActivity.class);
        type(find, R.id.login_edit_phone, "13700000006");
        String code = sms("13700000006", () -> find.findViewById(R.id.user_to_send_code).performClick());
        resetPassword("x" + code, "secret7", "修改密码失败");
        resetPassword(code, "secret7", "修改密码成功");
        // Reaching the right-of-use refusal instead of the wrong-password toast shows the new
        // password was stored.
        signIn("13700000006", "secret7", "您暂未获得本软件的使用权！");
    }
}
