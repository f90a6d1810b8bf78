/*
 * Base for the Robolectric app tests. The first test starts the server once on a free port, and
 * every test then routes the app's HTTP through it by setting the JVM proxy properties. Standard
 * output is captured line by line, so tests can read the codes the server prints for SMS. Helpers
 * wait by running the main looper in small steps until a condition holds or ten seconds pass.
 */
package com.example.churuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import server.HiwatchServer;

/** The server stand-in, started once on a free port, with the app pointed at it as its HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    /**
     * Server threads print while the test thread reads, hence a list that is safe to read while
     * others append.
     */
    private static final List<String> printed = new CopyOnWriteArrayList<>();
    private static int port;

    @Before
    public void useTheServer() throws IOException {
        // port is static, so the server is started and output wrapped only while it is still 0.
        if (port == 0) {
            System.setOut(new PrintStream(System.out, true) {
                @Override
                public void println(String line) {
                    printed.add(line);
                    super.println(line);
                }
            });
            // Newest and required both match the app's version, so by default the splash finds no
            // update.
            port = start("1.0", "1.0");
        }
        useServer(port);
    }

    static int start(String newest, String required) throws IOException {
        // Port 0 lets the server bind any free port, which is read back for the proxy.
        return new HiwatchServer(newest, required).start(0).getAddress().getPort();
    }

    static void useServer(int port) {
        // These properties are global to the JVM, so every later HttpURLConnection, the app's and
        // http()'s alike, goes through this port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static int closedPort() throws IOException {
        // The socket is closed on return, so nothing listens on the port and connections through
        // it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** What the server answers, asked as the app asks it. */
    static String http(String query) {
        try {
            // The host is only a name for the request line: with the proxy set, the connection
            // goes to the server's port.
            URL url = new URL("http://203.0.113.10/hiwatchclient/" + query);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The code that the SMS gateway would have texted to this phone after send. */
    static String sms(String phone, Runnable send) {
        // Only lines printed after send starts are searched, and the last matching one wins: a
        // line "SMS <phone> 123456" yields "123456".
        int from = printed.size();
        send.run();
        String prefix = "SMS " + phone + " ";
        String[] code = new String[1];
        waitFor(() -> {
            for (String line : printed.subList(from, printed.size())) {
                code[0] = line.startsWith(prefix) ? line.substring(prefix.length()) : code[0];
            }
            return code[0] != null;
        });
        return code[0];
    }

    static void registrar(String phone, String password) {
        String code = sms(phone, () -> http("sendCode.htm?phone=" + phone));
        // The password is sent as its MD5 hex, names via URLUtils.URLandBase64; "1" means the
        // registration succeeded.
        assertEquals("1", http("regRegistrar.htm?phone=" + phone + "&password=" + MD5.MD5(password) + "&area="
                + URLUtils.URLandBase64("东城区") + "&name=" + URLUtils.URLandBase64("赵登记") + "&code=" + code));
    }

    /** Signed in as a registrar would be, the right of use aside. */
    static void signedIn(String phone) {
        // Sets the registrar fields directly, skipping the login screen.
        Tool.fphone = phone;
        Tool.fname = "赵登记";
        Tool.farea = "东城区";
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Both idling the looper and sleeping are needed: posted UI work runs on the looper,
            // while requests finish on other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Some seconds on, the screen's button timer has stopped ticking. */
    static void timerStops(Activity screen) {
        // Eight seconds of looper time pass, then the screen's private "handle" field is read by
        // reflection; no pending message with code 0 means the timer is done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertFalse(ReflectionHelpers.<Handler>getField(screen, "handle").hasMessages(0));
    }

    static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void clickFor(Activity activity, int button, String toast) {
        // Clearing old toasts stops an earlier step's toast from satisfying this wait.
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        waitForToast(toast);
    }

    static void type(Activity activity, int field, String text) {
        ((TextView) activity.findViewById(field)).setText(text);
    }

    static String text(Activity activity, int field) {
        return ((TextView) activity.findViewById(field)).getText().toString();
    }
}
