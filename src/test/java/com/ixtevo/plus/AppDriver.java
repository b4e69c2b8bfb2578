package com.ixtevo.plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import server.PublisherServer;

/**
 * Drives the app as the device would: the server stand-in, the network report, the looper and
 * HTTP threads, and the activities the app starts.
 */
final class AppDriver {

    /** Starts the server stand-in on the sample data and points the app's two settings at it. */
    static PublisherServer startServer() throws IOException {
        // The server serves files under stubs/data, which is resolved against the working
        // directory the tests run in.
        PublisherServer server = new PublisherServer(new File("stubs/data")).start();
        App.serverUrl = server.url("app_v2/.release");
        App.downloadManager.baseUrl = server.url("content_v2");
        return server;
    }

    /** Runs the server stand-in around each test, the app pointed at it. */
    static final class ServerRule extends ExternalResource {
        PublisherServer server;

        @Override
        protected void before() throws IOException {
            server = startServer();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** The device reports its network through the callback the app registered. */
    static void networkAvailable() {
        ConnectivityManager cm = App.instance.getSystemService(ConnectivityManager.class);
        // Only callbacks the app registered before this call receive onAvailable.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /** Holds the app's HTTP requests behind a task until the returned latch counts down. */
    static CountDownLatch holdRequests() {
        CountDownLatch hold = new CountDownLatch(1);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // This waiting task occupies the single thread, so every request submitted later queues
        // behind it until countDown; an interrupt ends the wait early.
        pool.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        App.httpClient.setThreadPool(pool);
        return hold;
    }

    /** Lets the main looper and the HTTP threads run until the condition holds, for 10 s at most. */
    static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // idleFor advances the looper's clock by 100 ms and runs whatever became due. The real
            // 10 ms sleep then gives background threads time to work. The 10 s limit is measured
            // in wall-clock time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    static Intent nextStarted() {
        // Peeks without consuming, so follow and the tests can still take the same intent.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** Runs until the app starts an activity, then creates and shows it as the device would. */
    static Activity follow() throws Exception {
        runUntil(() -> nextStarted() != null);
        // The result of runUntil is ignored here; the null check below covers the timeout.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start and resume, with the started intent as the activity's intent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs until an alert shows and returns it, or null when none shows. */
    static AlertDialog alert() throws InterruptedException {
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Checked again because runUntil returns false on timeout instead of failing.
        return alert != null && alert.isShowing() ? alert : null;
    }
}
