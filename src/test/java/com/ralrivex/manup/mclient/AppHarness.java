package com.ralrivex.manup.mclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Paths;

import dealerserver.DealerServer;

/** Runs the app as a user does: launcher first, then taps, against the dealer-server stand-in. */
public abstract class AppHarness {
    protected DealerServer server;

    @Before
    public void startServer() throws Exception {
        server = new DealerServer(Paths.get("stubs/server/sample-data.txt"));
        pointAppAt(server.start(0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        dalvik.system.CloseGuard.setEnabled(false); // the app leaves cursors open: keep the log readable
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The setting that sends the app's api/mclient/orders.example URLs to the stand-in. */
    static void pointAppAt(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Activity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity a = Robolectric.buildActivity(Activation.class, launch).setup().get();
        idle();
        return a;
    }

    /** Opens the activity that {@code from} started last, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, i).setup().get();
        idle();
        return a;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** True when every dialog shown so far has been closed. */
    static boolean noDialogOpen() {
        return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
    }

    static String dialogText() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void press(int which) {
        button(which).performClick();
        idle();
    }

    static Button button(int which) {
        Dialog d = dialog();
        return d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
    }

    static void yes() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks a drawer item in Home, as a tap on it does. */
    static void nav(Home h, int id) {
        ((com.google.android.material.navigation.NavigationView) h.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(id, 0);
        idle();
    }

    static androidx.fragment.app.Fragment shown(Home h) {
        return h.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    static android.view.View content(Home h) {
        return shown(h).getView();
    }

    /** Activation from a fresh start: types the dealer code and taps Activate. */
    static Activity activate(String code) {
        Activity a = launch();
        type(a, R.id.editText, code);
        tap(a, R.id.button);
        return a;
    }

    /** Picks the dealer at {@code row} in Select Dealer and confirms; returns the Login screen. */
    static Login pick(SelectDealerActivity s, int row) {
        android.widget.ListView list = s.findViewById(R.id.lviewDealer);
        shadowOf(list).performItemClick(row);
        yes();
        return next(s, Login.class);
    }

    /** Activates the dealer, picks it and logs in; returns Home. */
    static Home login(String code, String user, String pass) {
        SelectDealerActivity s = next(activate(code), SelectDealerActivity.class);
        Login l = pick(s, 0);
        enter(l, user, pass);
        return next(l, Home.class);
    }

    /** Types the user name and password in Login and taps its login button. */
    static void enter(Login l, String user, String pass) {
        type(l, R.id.editText2, user);
        type(l, R.id.editText3, pass);
        tap(l, R.id.button3);
    }
}
