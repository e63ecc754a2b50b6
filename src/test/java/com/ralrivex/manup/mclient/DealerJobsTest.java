/*
 * Covers the app from its first start to quitting: the push token, activation of dealer codes,
 * choosing a dealer, logging in online, offline and by a remembered login, and the Quit dialogs.
 * offline hides the active network so the app's connectivity check fails, and token reads the
 * token the app saved, which the tests compare with what the DealerServer recorded for a login.
 * Dealers are reached through activate, pick and next from AppHarness, and each test asserts on
 * dialog text, screen titles, view visibility or the local tables.
 */
package com.ralrivex.manup.mclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** First start, dealers, login, token, backup, quit. */
@RunWith(RobolectricTestRunner.class)
public class DealerJobsTest extends AppHarness {
    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app treats itself as offline, while the local server
        // stays reachable.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static String token() {
        // The token is stored in the TOID preferences under ID; an empty string means none
        // arrived.
        return RuntimeEnvironment.getApplication().getSharedPreferences("TOID", 0).getString("ID", "");
    }

    static ListView dealers(SelectDealerActivity s) {
        return s.findViewById(R.id.lviewDealer);
    }

    @Test
    public void firstStartKeepsTokenAndAsksPermissionsInTurn() {
        // Draining the looper before any activity exists shows the token is saved without a screen
        // being opened.
        idle(); // the token arrives before any screen has made the tables
        assertTrue(token().length() > 10);
        Activation a = (Activation) launch();
        assertEquals("Add Dealer", a.getTitle().toString());
        // Permissions are asked one at a time: READ_SMS first.
        assertEquals(Manifest.permission.READ_SMS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        // Answers the system's permission screen with READ_SMS granted, which makes the app go on
        // to the next request.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_SMS})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        // Only after that answer is WRITE_EXTERNAL_STORAGE requested.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void activatingSampleDealerListsItInSelectDealer() {
        SelectDealerActivity s = next(activate("ACME01"), SelectDealerActivity.class);
        assertEquals(1, dealers(s).getAdapter().getCount());
        View row = dealers(s).getAdapter().getView(0, null, dealers(s));
        assertEquals("Acme Distributors", ((TextView) row.findViewById(R.id.textView)).getText().toString());
        assertEquals("ACME01", ((TextView) row.findViewById(R.id.textView25)).getText().toString());
    }

    @Test
    public void activationRefusals() {
        // The refusals come in turn: an empty code, a code the server does not know, then a known
        // code with no network.
        activate("");
        assertEquals("Please Enter Proper Dealer  Code", dialogText());
        activate("NOPE99");
        assertEquals("Invalid Dealer Code", dialogText());
        offline();
        activate("ACME01");
        assertEquals("Please Check Your Internet Connection", dialogText());
    }

    @Test
    public void laterStartGoesToSelectDealerAndAddsAnother() {
        activate("ACME01");
        Activity later = launch();
        // Once a dealer exists, a launch closes Activation at once and opens Select Dealer.
        assertTrue(later.isFinishing());
        SelectDealerActivity s = next(later, SelectDealerActivity.class);
        shadowOf(s).clickMenuItem(R.id.action_adddealer);
        Activation add = next(s, Activation.class);
        tap(add, R.id.button2); // Quit in Add mode returns to the list
        next(add, SelectDealerActivity.class);
        shadowOf(s).clickMenuItem(R.id.action_adddealer);
        add = next(s, Activation.class);
        type(add, R.id.editText, "ACME01");
        tap(add, R.id.button);
        // A code already added is refused without asking the server.
        assertEquals("This Dealer is Already Added", dialogText());
        type(add, R.id.editText, "BETA02");
        tap(add, R.id.button);
        // A new code adds a second row to the dealer list.
        assertEquals(2, dealers(next(add, SelectDealerActivity.class)).getAdapter().getCount());
    }

    @Test
    public void pickingDealerOpensLoginTitledWithCustomer() {
        Login l = pick(next(activate("ACME01"), SelectDealerActivity.class), 0);
        assertEquals("Acme Distributors", l.getTitle().toString());
        // DELTA04 is added after ACME01, so it is at row 1; its name checks that an apostrophe in
        // the title survives.
        l = pick(next(activate("DELTA04"), SelectDealerActivity.class), 1);
        assertEquals("D'Souza Agencies", l.getTitle().toString());
    }

    @Test
    public void offlineAddOfANewCodeIsRefused() {
        SelectDealerActivity s = next(activate("ACME01"), SelectDealerActivity.class);
        offline();
        shadowOf(s).clickMenuItem(R.id.action_adddealer);
        Activation add = next(s, Activation.class);
        type(add, R.id.editText, "BETA02");
        tap(add, R.id.button);
        assertEquals("Please Check Your Internet Connection", dialogText());
        assertFalse(add.isFinishing());
        // A refused offline add leaves no LastID row for that code.
        assertEquals(0, new DBHelper(add).getCount("Select * From LastID where DealerCode='BETA02'"));
    }

    @Test
    public void loginStoresUserItemsPricesAndSendsToken() {
        idle();
        Home h = login("ACME01", "ravi", "ravi123");
        DBHelper db = new DBHelper(h);
        assertEquals("Ravi Stores", db.GetString("Select CustName From UserLogin where DealerCode='ACME01'"));
        assertEquals(3, db.getCount("Select * From ItemMaster where DealerCode='ACME01'"));
        assertEquals(5, db.getCount("Select * From ItemPrice where DealerCode='ACME01'"));
        // The server recorded the same token the app saved.
        assertEquals(token(), server.login("ACME01", "ravi").get("token"));
        Login l = pick(next(activate("BETA02"), SelectDealerActivity.class), 1);
        enter(l, "meena", "meena456");
        next(l, Home.class);
        // Logging in to BETA02 leaves ACME01's 5 price slabs in place.
        assertEquals(5, db.getCount("Select * From ItemPrice where DealerCode='ACME01'")); // kept
    }

    @Test
    public void loginRefusals() {
        Login l = pick(next(activate("ACME01"), SelectDealerActivity.class), 0);
        tap(l, R.id.button3);
        // Checks come in order: user name, then password, then the server's answer.
        assertEquals("Please Enter Username", dialogText());
        type(l, R.id.editText2, "ravi");
        tap(l, R.id.button3);
        assertEquals("Please Enter Password", dialogText());
        type(l, R.id.editText3, "wrong");
        tap(l, R.id.button3);
        // The message is trimmed because the app pads it.
        assertEquals("Invalid Username or Password", dialogText().trim());
    }

    @Test
    public void offlineLoginUsesStoredLogin() {
        Home h = login("ACME01", "ravi", "ravi123");
        offline();
        // Offline, a login that was stored earlier is accepted without the server.
        Login l = pick(new org.robolectric.Robolectric().buildActivity(SelectDealerActivity.class).setup().get(), 0);
        enter(l, "ravi", "ravi123");
        next(l, Home.class);
        SelectDealerActivity s = org.robolectric.Robolectric.buildActivity(SelectDealerActivity.class).setup().get();
        assertEquals(1, dealers(s).getAdapter().getCount());
        l = pick(s, 0);
        enter(l, "ravi", "other");
        // Offline, a password that does not match the stored login is not checked and the user is
        // asked to connect.
        assertEquals("Please Connect to Internet", dialogText());
    }

    @Test
    public void rememberedLoginLogsInByItself() {
        SelectDealerActivity s = next(activate("ACME01"), SelectDealerActivity.class);
        Login l = pick(s, 0);
        type(l, R.id.editText2, "ravi");
        type(l, R.id.editText3, "ravi123");
        ((android.widget.CheckBox) l.findViewById(R.id.checkBox)).setChecked(true);
        tap(l, R.id.button3);
        next(l, Home.class);
        Login again = pick(s, 0);
        // A remembered login hides the form and goes straight to Home.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.editText2).getVisibility());
        assertEquals("Select Your Items", next(again, Home.class).getTitle().toString());
        // Changing the server's password makes the remembered login fail, and the form comes back.
        server.login("ACME01", "ravi").put("password", "changed-elsewhere");
        again = pick(s, 0);
        assertEquals("Invalid Username or Password", dialogText().trim());
        assertEquals(View.VISIBLE, again.findViewById(R.id.editText2).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.button3).getVisibility());
    }

    @Test
    public void tokenReachesServerFromAppStartAndSelectDealer() {
        login("ACME01", "ravi", "ravi123");
        server.login("ACME01", "ravi").remove("token");
        // Calling the application's onCreate again stands for a new app start with a stored login;
        // it sends the token again.
        RuntimeEnvironment.getApplication().onCreate(); // the app starting again, with a login stored
        idle();
        assertEquals(token(), server.login("ACME01", "ravi").get("token"));
        server.login("ACME01", "ravi").remove("token");
        // Merely opening Select Dealer sends the token as well; with AsyncTasks running inline no
        // idle is needed before the check.
        org.robolectric.Robolectric.buildActivity(SelectDealerActivity.class).setup();
        assertEquals(token(), server.login("ACME01", "ravi").get("token"));
    }

    @Test
    public void quitAsksFirst() {
        Activity a = launch();
        // Quit first asks; yes finishes the activity.
        tap(a, R.id.button2);
        assertEquals("Are you sure do you want to Quit this app.", dialogText());
        yes();
        assertTrue(a.isFinishing());
        Login l = pick(next(activate("ACME01"), SelectDealerActivity.class), 0);
        tap(l, R.id.button5);
        // No on Login's quit dialog returns to Select Dealer instead of closing; yes then finishes
        // Login.
        press(android.content.DialogInterface.BUTTON_NEGATIVE);
        next(l, SelectDealerActivity.class);
        tap(l, R.id.button5);
        yes();
        assertTrue(l.isFinishing());
    }
}
