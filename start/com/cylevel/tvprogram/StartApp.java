package com.cylevel.tvprogram;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cylevel.tvprogram.activities.TVProgram;
import com.cylevel.tvprogram.billing.PurchaseRepository;
import com.cylevel.tvprogram.datahandling.XMLProgramRequest;
import com.cylevel.tvprogram.o2.O2WebService;
import com.cylevel.tvprogram.tvdatahandling.Genre;
import com.facebook.AccessTokenTracker;
import com.facebook.login.LoginManager;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.BackendServer;
import stubs.o2.O2Server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app in Robolectric, its host here: starts the replacement servers of stubs/ on this
 * machine and points the app's settings at them, launches the launcher activity, lets the splash
 * hand over, prints each screen's visible texts and writes a PNG of it under target/screens/.
 * Started by the README's start command; the test classes use its helpers too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static BackendServer backend;
    public static O2Server o2;
    private static HttpsServer relay;

    @Before
    public void before() throws Exception {
        startServers();
    }

    @After
    public void after() {
        stopServers();
    }

    /**
     * Starts both replacement servers on free ports of this machine and points the app at them,
     * after clearing what a phone loses when the app's process ends (Robolectric keeps static
     * state from one test to the next), so each test starts as a new install.
     */
    public static void startServers() throws Exception {
        // background work of screens from an earlier test would reach this test's server and database
        waitForBackgroundWork();
        Database previous = ReflectionHelpers.getStaticField(Database.class, "uniqueDatabase");
        if (previous != null)
            previous.close();
        ReflectionHelpers.setStaticField(Database.class, "uniqueDatabase", null);
        ReflectionHelpers.setStaticField(Genre.class, "genreColorMap", null);
        ReflectionHelpers.setStaticField(Genre.class, "genreEnabledMap", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PurchaseRepository.class, "INV1Enabled", false);
        App.ScheduleAppRestart = false;
        App.LastWidgetProgrammeCheck = 0;
        ReflectionHelpers.<java.util.List<?>>getStaticField(AccessTokenTracker.class, "TRACKERS").clear();
        LoginManager.getInstance().logOut();
        // Robolectric installs no content provider that the manifest names
        Robolectric.setupContentProvider(PicassoProvider.class);
        backend = BackendServer.start(0, 0);
        o2 = O2Server.start(0);
        XMLProgramRequest.BASE_URL = backend.baseUrl();
        XMLProgramRequest.BASE_SECURE_URL = backend.secureBaseUrl();
        XMLProgramRequest.ALLOW_ALL_CERTIFICATES = true;
        O2WebService.BASE_URL = o2.baseUrl();
    }

    /**
     * Lets the app's own background threads of this test end first, so that their answers reach
     * this test's main looper (cleared after the test) and not a later test's.
     */
    public static void stopServers() {
        try {
            for (int i = 0; i < 400 && appThreadsRunning(); i++)
                Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        backend.stop();
        o2.stop();
        if (relay != null)
            relay.stop(0);
        relay = null;
    }

    /**
     * Points the app's secure address at a relay to the backend that breaks off each answer to a
     * path starting with cut after a tenth of it, as a dropped network does.
     */
    public static void dropAnswers(String cut) throws Exception {
        relay = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        relay.setHttpsConfigurator(new HttpsConfigurator(BackendServer.tls()));
        relay.createContext("/", ex -> {
            String path = ex.getRequestURI().toString().substring(1);
            HttpURLConnection to = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (body.length > 0) {
                to.setDoOutput(true);
                to.getOutputStream().write(body);
            }
            byte[] out = to.getInputStream().readAllBytes();
            boolean drop = path.startsWith(cut);
            ex.sendResponseHeaders(200, drop ? 0 : out.length);
            ex.getResponseBody().write(out, 0, drop ? out.length / 10 : out.length);
            ex.getResponseBody().flush();
            if (drop) // the server closes the connection without ending the answer
                throw new IOException("dropped");
            ex.close();
        });
        relay.start();
        XMLProgramRequest.BASE_SECURE_URL = "https://127.0.0.1:" + relay.getAddress().getPort() + "/";
    }

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(TVProgram.class).setup().get();
        show(splash);
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        Activity home = follow(splash);
        waitFor(() -> Database.getInstance().getChannelsCount() > 0);
        show(home);
    }

    /** Syncs the channel list from the backend, as the home screen does, and selects every region. */
    public static void syncChannels() {
        App.SyncChannels();
        java.util.ArrayList<String> regions = new java.util.ArrayList<String>();
        for (com.cylevel.tvprogram.network.RegionInfo region : Database.getInstance().getAllRegions(false))
            regions.add(region.Id);
        Database.getInstance().selectRegions(regions);
    }

    /** Makes the channels favourites 1, 2, ... in the given order. */
    public static void favourites(String... channelIds) {
        for (int i = 0; i < channelIds.length; i++)
            Database.getInstance().makeFavourite(Database.getInstance().getChannel(channelIds[i]), i + 1);
    }

    private static boolean appThreadsRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            if (thread.getKey() != Thread.currentThread())
                for (StackTraceElement frame : thread.getValue())
                    if (frame.getClassName().startsWith("com.cylevel.tvprogram.") && !frame.getClassName().startsWith("com.cylevel.tvprogram.StartApp"))
                        return true;
        return false;
    }

    /** Waits until every background task that the screens started has finished (at most 20 s). */
    public static void waitForBackgroundWork() throws InterruptedException {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 400 && pool.getCompletedTaskCount() < pool.getTaskCount(); i++)
            Thread.sleep(50);
    }

    /** Runs the main looper until the condition holds, while background work goes on (at most 20 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Prints which activity shows, its visible texts, and writes its PNG. */
    public static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + ":" + texts);
        int w = 480, h = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
