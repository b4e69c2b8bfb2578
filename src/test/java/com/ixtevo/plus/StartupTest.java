/*
 * Starts the app from SplashActivity and checks which outcome the start reaches. It either reaches
 * the main screen with the init data saved, or shows an alert that finishes the activity. launch
 * builds the splash and follows to the next activity. assertAlertFinishes checks the alert's
 * message, dismisses it and waits until the activity is finishing. The error cases point
 * App.serverUrl at a one-off HTTP server with a fixed body, or at a port nobody listens on.
 */
package com.ixtevo.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import util.DensityUtil;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Rule
    public final AppDriver.ServerRule serverRule = new AppDriver.ServerRule();

    private static Activity launch() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Returns the activity the splash starts, which is InitActivity in the first test.
        return AppDriver.follow();
    }

    private static void assertAlertFinishes(Activity activity, int message) throws Exception {
        AlertDialog alert = AppDriver.alert();
        assertNotNull(alert);
        assertEquals(activity.getString(message), shadowOf(alert).getMessage().toString());
        alert.dismiss();
        // Dismissing the alert must finish the activity; runUntil first lets posted work run.
        AppDriver.runUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startSavesInitAndOpensMainScreen_secondStartUsesSavedData() throws Exception {
        AppDriver.networkAvailable();
        assertTrue(launch() instanceof InitActivity);
        Activity main = AppDriver.follow();
        assertTrue(main instanceof MainActivity);
        assertEquals("Language courses", App.groups.get(1));
        assertEquals(4, App.index.entries.size());
        assertNotNull(DensityUtil.loadObject(main, "index"));
        // The init stamp was written within the last minute.
        assertTrue(App.bookStore.getStamp("/", "init") > System.currentTimeMillis() - 60000);

        // Within 15 minutes the saved data opens the main screen: the stopped server is not asked.
        serverRule.server.stop();
        // Had this start asked the stopped server, it would have ended in a connection alert
        // instead of the main screen.
        assertTrue(launch() instanceof InitActivity);
        assertTrue(AppDriver.follow() instanceof MainActivity);
    }

    @Test
    public void noNetworkAndNothingSaved_needsConnection() throws Exception {
        // With no networkAvailable call and nothing saved, the start can't go on and asks for a
        // connection.
        assertAlertFinishes(launch(), R.string.app_alert_msg_needconnection);
    }

    @Test
    public void badReplies_serverError() throws Exception {
        AppDriver.networkAvailable();
        // Each body is valid JSON but unusable: success 0, a result without groups, and a result
        // without an index; each ends in the invalid-response alert.
        for (String reply : new String[]{"{\"success\":0}", "{\"success\":1,\"result\":{\"index\":[]}}",
                "{\"success\":1,\"result\":{\"groups\":{\"1\":\"A\"}}}"}) {
            // Port 0 lets the system pick a free port on loopback.
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", exchange -> {
                byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            http.start();
            App.serverUrl = "http://127.0.0.1:" + http.getAddress().getPort();
            assertAlertFinishes(launch(), R.string.app_alert_msg_invalidresponse);
            // stop(0) closes at once, without waiting for open exchanges; each reply gets a fresh
            // server.
            http.stop(0);
        }
    }

    @Test
    public void serverUnreachable_noConnection() throws Exception {
        AppDriver.networkAvailable();
        // The socket only reserves a free port; once the try block closes it, nothing listens
        // there and the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            App.serverUrl = "http://127.0.0.1:" + socket.getLocalPort();
        }
        assertAlertFinishes(launch(), R.string.app_alert_msg_checkconnection);
    }
}
