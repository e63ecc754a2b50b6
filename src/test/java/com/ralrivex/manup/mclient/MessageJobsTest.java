package com.ralrivex.manup.mclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** Offers, SMS inbox, push messages, change password. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest extends AppHarness {
    static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** An SMS-DELIVER PDU as the phone receives it: no SMSC, GSM 7-bit text. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x00); // no SMSC
        b.write(0x04); // SMS-DELIVER
        b.write(from.length());
        b.write(0x81);
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2)
            b.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        b.write(0x00); // protocol
        b.write(0x00); // GSM 7-bit
        for (int i = 0; i < 7; i++) b.write(i == 6 ? 0x00 : 0x11); // time stamp
        b.write(text.length());
        int acc = 0, bits = 0;
        for (char c : text.toCharArray()) { // plain ASCII letters share the GSM 7-bit codes
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                b.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) b.write(acc & 0xff);
        return b.toByteArray();
    }

    static void sms(String from, String text) {
        Intent i = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu(from, text)}).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(i);
        idle();
    }

    @Test
    public void offersNewestFirstReadOnTapAndOnlyNewOnesAgain() {
        Home h = login("ACME01", "ravi", "ravi123");
        server.addOffer("ACME01", "2026/12/10", "11:00", "Year end sale");
        nav(h, R.id.nav_offers);
        ListView list = content(h).findViewById(R.id.offlist);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Year end sale", ((TextView) first.findViewById(R.id.txtmessage)).getText().toString());
        list.getOnItemClickListener().onItemClick(list, first, 0, 2);
        assertEquals("Year end sale", dialogText());
        yes();
        DBHelper db = new DBHelper(h);
        assertEquals(1, db.Getint("Select status From MyOffers where ID=2"));
        server.addOffer("ACME01", "2026/12/12", "09:00", "Flash deal");
        nav(h, R.id.nav_offers);
        assertEquals(3, db.getCount("Select * From MyOffers"));
        assertEquals(1, db.getCount("Select * From MyOffers where Msg like 'Flash%'"));
    }

    @Test
    public void offersOpenForADealerWithNoneYetAndFetchOnesAddedLater() {
        Home h = login("GAMMA03", "asha", "asha789");
        for (int i = 0; i < 2; i++) { // the second time asks for offers after the last one kept: none
            nav(h, R.id.nav_offers);
            assertTrue(noDialogOpen());
            assertEquals(0, ((ListView) content(h).findViewById(R.id.offlist)).getAdapter().getCount());
        }
        server.addOffer("GAMMA03", "2026/12/15", "10:00", "Cement at cost");
        nav(h, R.id.nav_offers);
        assertEquals(1, ((ListView) content(h).findViewById(R.id.offlist)).getAdapter().getCount());
    }

    @Test
    public void smsFromDealerIsKeptAndNotifiedOthersIgnored() {
        Home h = login("ACME01", "ravi", "ravi123");
        sms("9800011111", "Stock arrived");
        sms("9123456789", "Win a prize");
        DBHelper db = new DBHelper(h);
        assertEquals(1, db.getCount("Select * From UserMessage"));
        assertEquals(1, notifications().size());
        assertEquals("New Message from Acme Distributors",
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        nav(h, R.id.nav_messages);
        ListView list = content(h).findViewById(R.id.messagelist);
        View row = list.getAdapter().getView(0, null, list);
        TextView date = row.findViewById(R.id.txtmdate);
        assertEquals(Typeface.BOLD, date.getTypeface().getStyle());
        assertEquals("Stock arrived", ((TextView) row.findViewById(R.id.txtmessage)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.txtmtime)).getText().toString().matches("\\d\\d:\\d\\d"));
        list.getOnItemClickListener().onItemClick(list, row, 0, 1);
        assertEquals("Stock arrived", dialogText());
        yes();
        assertEquals(1, db.Getint("Select status From UserMessage"));
    }

    @Test
    public void pushMessageRaisesNotificationOpeningSelectDealer() {
        FireBaseMessaging service = Robolectric.buildService(FireBaseMessaging.class).create().get();
        service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("Price change", "Rice up by 2%")));
        Notification n = notifications().get(0);
        assertEquals("mClient Notification", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Price change\nRice up by 2%", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(SelectDealerActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    static void change(Home h, String old, String neu, String confirm) {
        View v = content(h);
        ((EditText) v.findViewById(R.id.editText4)).setText(old);
        ((EditText) v.findViewById(R.id.editText5)).setText(neu);
        ((EditText) v.findViewById(R.id.editText6)).setText(confirm);
        v.findViewById(R.id.button4).performClick();
        idle();
    }

    @Test
    public void changePassword() {
        Home h = login("ACME01", "ravi", "ravi123");
        nav(h, R.id.nav_chp);
        change(h, "", "a", "a");
        assertEquals("Please Enter Old Password", ShadowToast.getTextOfLatestToast());
        change(h, "ravi123", "", "a");
        assertEquals("Please Enter New Password", ShadowToast.getTextOfLatestToast());
        change(h, "ravi123", "a", "");
        assertEquals("Please Confirm New Password", ShadowToast.getTextOfLatestToast());
        change(h, "ravi123", "a", "b");
        assertEquals("New password and Confirm Password is not Matching", ShadowToast.getTextOfLatestToast());
        change(h, "wrong", "new1", "new1");
        assertEquals("Invalid Username or Password", dialogText().trim());
        yes();
        change(h, "ravi123", "new1", "new1");
        assertEquals("Password Changed Successfully. Please Re-login to Proceed", dialogText());
        assertEquals("new1", server.login("ACME01", "ravi").get("password"));
        DBHelper db = new DBHelper(h);
        assertEquals("new1", db.GetString("Select pass From UserLogin"));
        assertEquals(0, db.Getint("Select rem From UserLogin"));
        yes();
        SelectDealerActivity s = next(h, SelectDealerActivity.class);
        Login l = pick(s, 0);
        enter(l, "ravi", "ravi123");
        assertEquals("Invalid Username or Password", dialogText().trim());
        type(l, R.id.editText3, "new1");
        tap(l, R.id.button3);
        next(l, Home.class);
    }
}
