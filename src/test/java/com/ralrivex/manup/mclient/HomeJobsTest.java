package com.ralrivex.manup.mclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/** Home's header, drawer and back button, log out, database backup. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends AppHarness {
    static String text(Home h, int id) {
        return ((TextView) ((NavigationView) h.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(id)).getText().toString();
    }

    @Test
    public void headerAndDrawerItemsOpenTheirScreens() {
        Home h = login("ACME01", "ravi", "ravi123");
        assertEquals("Ravi General Stores", text(h, R.id.tcusName).trim());
        assertEquals("Acme Distributors", text(h, R.id.tsupname));
        assertEquals("Outstandings as On 2026-12-01\n Rs. 2500.50", text(h, R.id.out));
        assertTrue(shown(h) instanceof homeMenu);
        int[] items = {R.id.nav_cart, R.id.nav_orders, R.id.nav_offers, R.id.nav_messages, R.id.nav_chp, R.id.nav_home};
        Class<?>[] screens = {cartMenu.class, orderHistory.class, OfferView.class, Inbox.class, changePass.class, homeMenu.class};
        for (int i = 0; i < items.length; i++) {
            nav(h, items[i]);
            assertEquals(screens[i], shown(h).getClass());
        }
    }

    @Test
    public void backClosesDrawerThenStepsBackThenExits() {
        Home h = login("ACME01", "ravi", "ravi123");
        nav(h, R.id.nav_cart);
        DrawerLayout drawer = h.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        h.onBackPressed();
        idle();
        assertTrue(shown(h) instanceof cartMenu); // the first back only closes the drawer
        drawer.closeDrawer(GravityCompat.START, false);
        h.onBackPressed();
        idle();
        assertTrue(shown(h) instanceof homeMenu);
        drawer.closeDrawer(GravityCompat.START, false);
        h.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(h.isFinishing());
        drawer.closeDrawer(GravityCompat.START, false);
        h.onBackPressed();
        assertTrue(h.isFinishing());
    }

    @Test
    public void logOutDeletesLoginAndShowsSelectDealer() {
        Home h = login("ACME01", "ravi", "ravi123");
        nav(h, R.id.nav_out);
        assertTrue(h.isFinishing());
        next(h, SelectDealerActivity.class);
        assertEquals(0, new DBHelper(h).getCount("Select * From UserLogin where DealerCode='ACME01'"));
    }

    @Test
    public void backupCopiesTheDatabaseToExternalStorage() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        android.app.Activity a = activate("ACME01");
        // The database where the device keeps it: <data directory>/data/<package>/databases
        // (surefire points ANDROID_DATA into target/).
        Path device = new File(Environment.getDataDirectory(), "data/" + a.getPackageName() + "/databases").toPath();
        Files.createDirectories(device.getParent());
        Files.deleteIfExists(device);
        Files.createSymbolicLink(device, a.getDatabasePath("MClient").getParentFile().toPath());
        next(a, SelectDealerActivity.class); // Select Dealer's start exports backupname.db
        File export = new File(sd, "backupname.db");
        assertEquals(export.toString(), ShadowToast.getTextOfLatestToast());
        launch(); // a later start backs up MClient from Activation
        for (File copy : new File[]{export, new File(sd, "MClient")}) {
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = db.rawQuery("Select CustName From Activation where code='ACME01'", null)) {
                assertTrue(c.moveToFirst());
                assertEquals("Acme Distributors", c.getString(0));
            }
        }
    }
}
