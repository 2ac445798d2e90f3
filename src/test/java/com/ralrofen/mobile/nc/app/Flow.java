/*
 * Test helper that drives the app's screens with Robolectric against the in-process MobileServer.
 * Each test calls server() first: it waits out the previous test's data update, flushes the main
 * looper and started intents, and resets the server. It also installs a security manager that
 * turns the app's System.exit into a counted exception. Server replies arrive on background
 * threads, so until, next and nextOf pump the main looper with short sleeps, under a 15-second
 * limit. Dialog and view texts are collected for assertions.
 */
package com.ralrofen.mobile.nc.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.function.BooleanSupplier;

import server.MobileServer;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app's screens against the in-process server replacement. */
public final class Flow {
    public static MobileServer server;
    private static app.util.AppHelper lastRepository;

    private Flow() {
    }

    /** Starts the server from its seed; the app's restarts (System.exit) are stopped and counted. */
    public static MobileServer server() {
        // let the previous test's data update end (within 5 s) so that its replies don't reach this test
        for (int i = 0; i < 50 && lastRepository != null && lastRepository.isRunning(); i++)
            pause(100);
        // The extra pause and idle run work still posted by the previous test. Clearing started
        // intents leaves next and nextOf only this test's screens.
        pause(200);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app()).clearNextStartedActivities();
        // Remembers the repository in use now, so the next test can wait on its running flag.
        lastRepository = app.util.WebServiceClient.repository;
        server = MobileServer.start();
        MobileServer.reset();
        // Read again after reset, so server is whatever get returns once reset has run.
        server = MobileServer.get();
        // Installed once; later calls keep it and only zero the counter.
        if (!(System.getSecurityManager() instanceof ExitTrap))
            System.setSecurityManager(new ExitTrap());
        ExitTrap.exits = 0;
        return server;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static <T extends Activity> T open(Class<T> screen) {
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(screen).setup().get();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            // The class comes from the intent's component, and the intent is given to the activity
            // so its extras reach it.
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (server replies arrive on background threads). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        // Idles, then sleeps 20 ms, so background threads can post. The final idle runs whatever
        // the last posted reply queued.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the app started, waiting for it. */
    public static Intent next() {
        Intent[] found = new Intent[1];
        // The one-element array carries the intent out of the lambda.
        until(() -> (found[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return found[0];
    }

    /** Waits until the app starts the given screen, passing over the others it starts meanwhile. */
    public static Intent nextOf(Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        until(() -> {
            Intent i;
            // Drains every started intent, keeps the last one of the wanted class and discards the
            // rest.
            while ((i = shadowOf(app()).getNextStartedActivity()) != null)
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling runs whatever the click posted. type below does not idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Every text shown by the latest dialog. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
    }

    public static String texts(View view) {
        StringBuilder all = new StringBuilder();
        // Hidden text views are left out. Texts come depth-first, one per line.
        if (view instanceof TextView && view.isShown())
            all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /** Turns the app's System.exit (restart) into an exception the app's code catches. */
    public static final class ExitTrap extends SecurityManager {
        public static int exits;

        @Override
        public void checkExit(int status) {
            // An exit is trapped only when a com.ralrofen frame other than this class is on the
            // stack, so exits from other code are not trapped.
            for (StackTraceElement caller : Thread.currentThread().getStackTrace()) {
                if (caller.getClassName().startsWith("com.ralrofen") && !caller.getClassName().contains("ExitTrap")) {
                    exits++;
                    throw new SecurityException("exit " + status);
                }
            }
        }

        @Override
        public void checkPermission(Permission perm) {
        }
    }
}
