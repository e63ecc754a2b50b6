/*
 * Exercises item browsing, cart pricing, order placement and order history through the Home
 * screen, with every check made on what the user sees, on the app's SQLite tables read via
 * DBHelper, or on the orders the DealerServer received. add is the common way to put goods in the
 * cart: it finds a row by name, opens the quantity dialog and fills it. placeOrder, placeRefused
 * and rebuildBeforeReply build on one another to cover a sent order, a refused one and a reply
 * that arrives after the screen is recreated. Each test logs in afresh, so the database starts
 * from that login.
 */
package com.ralrivex.manup.mclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Items, cart, orders and their status. */
@RunWith(RobolectricTestRunner.class)
public class CartJobsTest extends AppHarness {
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Each row is built with a null convertView and compared by its name field; an item that is
     * not listed fails the test rather than returning -1.
     */
    static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View r = list.getAdapter().getView(i, null, list);
            if (text(r, R.id.txtname).equals(name)) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    /** Taps an item, fills the quantity dialog and taps Add. */
    static void add(Home h, String name, String unit, String qty, String base, String sub) {
        ListView list = content(h).findViewById(R.id.itemList);
        int r = row(list, name);
        // The click listener is called directly with the row's view and its position as both
        // position and id.
        list.getOnItemClickListener().onItemClick(list, list.getAdapter().getView(r, null, list), r, r);
        // The quantity dialog is laid out only after a frame has passed, so its spinner and fields
        // are ready afterwards.
        frame();
        Dialog d = dialog();
        Spinner s = d.findViewById(R.id.spinnerUnit);
        // Only a spinner entry equal to unit is selected; an unknown unit leaves the dialog's
        // default unit in place.
        for (int i = 0; i < s.getCount(); i++) // the user picks the unit from the spinner's list
            if (s.getItemAtPosition(i).equals(unit)) s.getOnItemSelectedListener().onItemSelected(s, s.getAdapter().getView(i, null, s), i, i);
        // A null argument leaves that field as the dialog set it, so plain and compound quantities
        // share one helper.
        if (qty != null) ((EditText) d.findViewById(R.id.editText7)).setText(qty);
        if (base != null) ((EditText) d.findViewById(R.id.etCompountM)).setText(base);
        if (sub != null) ((EditText) d.findViewById(R.id.etCompountsub)).setText(sub);
        d.findViewById(R.id.butadd).performClick();
        idle();
    }

    /** Lets a frame pass, so that a dialog that was just shown is laid out. */
    static void frame() {
        // Advances the paused main looper's clock by 100 ms, unlike idle, which runs only tasks
        // already due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    static double amt(Home h, String item) {
        // The item name is put into the SQL as written, inside single quotes.
        return new DBHelper(h).GetDouble("Select amt From MyCart where ItemName='" + item + "'");
    }

    @Test
    public void browseItemsSearchRefreshAndPriceList() {
        Home h = login("ACME01", "ravi", "ravi123");
        ListView list = content(h).findViewById(R.id.itemList);
        assertEquals(3, list.getAdapter().getCount());
        View soap = list.getAdapter().getView(row(list, "Soap Bar"), null, list);
        // Rate, unit and tax text are joined, so the expected value reads 20.00, /Pcs and 18.00 %
        // run together.
        assertEquals("20.00/Pcs18.00 %", text(soap, R.id.trate) + text(soap, R.id.tunit) + text(soap, R.id.textView35));
        ((SearchView) content(h).findViewById(R.id.searchView)).setQuery("250 g", false);
        // The query filters the adapter in place, leaving 1 of the 3 items.
        assertEquals(1, list.getAdapter().getCount());
        DBHelper db = new DBHelper(h);
        // Removes items and prices, leaves one slab for another dealer and resets ItemUID to 0, so
        // the refresh has to fetch everything again without touching BETA02's data.
        db.RunQuery("Delete From ItemPrice");
        db.RunQuery("Insert into ItemPrice(ItemID,Rate,DealerCode) values(7,150,'BETA02')"); // another dealer's slab
        db.RunQuery("Delete From ItemMaster");
        db.RunQuery("Update LastID set ItemUID=0");
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) content(h).findViewById(R.id.swipeRefresh)).setRefreshing(true);
        ((homeMenu) shown(h)).onRefresh();
        idle();
        assertEquals(3, db.getCount("Select * From ItemMaster"));
        assertEquals(5, db.getCount("Select * From ItemPrice where DealerCode='ACME01'"));
        // The BETA02 slab is still there after the refresh, so only ACME01's prices were replaced.
        assertEquals(1, db.getCount("Select * From ItemPrice where DealerCode='BETA02'"));
        list = content(h).findViewById(R.id.itemList);
        int rice = row(list, "Basmati Rice");
        // A long click opens the price-slab screen for that item; rice has 2 slabs.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(rice, null, list), rice, 1);
        PriceListDialogActivity p = next(h, PriceListDialogActivity.class);
        assertEquals(2, ((ListView) p.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void addToCartPricesEachUnitKindFromItsSlab() {
        Home h = login("ACME01", "ravi", "ravi123");
        add(h, "Basmati Rice", "Bag", "2", null, null);
        // 2 bags at 350 give 700.
        assertEquals(700, amt(h, "Basmati Rice"), 0.001);
        add(h, "Basmati Rice", "Bag", "10", null, null); // 12 bags: the 10+ band, 340 less 5%
        // The second add merges with the first: 12 bags fall in the 10+ band at 340 less 5%, that
        // is 323 each, for 3876.
        assertEquals(12 * 323, amt(h, "Basmati Rice"), 0.001);
        add(h, "Soap Bar", "Pcs", "6", null, null); // bought in the alternate unit, priced per piece
        assertEquals(120, amt(h, "Soap Bar"), 0.001);
        add(h, "Tea Pack", "Carton", null, "1", "5"); // compound: 1 carton and 5 packets = 15 packets
        // 1 carton and 5 packets make 15 packets, so a carton is 10 packets; 900 over 15 puts a
        // packet at 60.
        assertEquals(900, amt(h, "Tea Pack"), 0.001);
        add(h, "Tea Pack", "Carton", null, "1", "2");
        assertEquals(27 * 60, amt(h, "Tea Pack"), 0.001);
        // The cart keeps the quantity in cartons: 27 packets over 10 per carton gives 2.7.
        assertEquals(2.7, new DBHelper(h).GetDouble("Select qty From MyCart where ItemName='Tea Pack'"), 0.001);
        // 3876 for rice, 120 for soap and 1620 for tea sum to 5616.00, across 3 items.
        assertEquals("5616.00  Items : 3 No.", text(content(h), R.id.textView9));
        ListView list = content(h).findViewById(R.id.itemList);
        View inCart = list.getAdapter().getView(row(list, "Soap Bar"), null, list);
        // Items already in the cart are drawn with the lightback colour.
        assertEquals(ContextCompat.getColor(h, R.color.lightback), ((ColorDrawable) inCart.getBackground()).getColor());
    }

    @Test
    public void boxesArePricedPerPieceAndBandsIncludeTheirLowerBound() {
        Home h = login("ACME01", "ravi", "ravi123");
        // 2 boxes give 24 pieces, so a box holds 12; 24 at 18 gives 432.
        add(h, "Soap Bar", "Box", "2", null, null); // 24 pieces: the 24+ band at 18
        assertEquals(432, amt(h, "Soap Bar"), 0.001);
        add(h, "Basmati Rice", "Bag", "10", null, null); // a band's lower bound belongs to it
        assertEquals(3230, amt(h, "Basmati Rice"), 0.001);
    }

    @Test
    public void taxIsAddedOnlyForDealersWithTaxStatus() {
        Home h = login("BETA02", "meena", "meena456");
        add(h, "Sunflower Oil", "Ltr", "2", null, null);
        // Shown with tax: 2 litres are 300 net and 36 tax, which is 12%.
        assertEquals("336.00  Items : 1 No.", text(content(h), R.id.textView9));
        add(h, "Biscuit Pack", "Pkt", "7", null, null); // 105 at 18%: tax is summed per rate
        shadowOf(h).clickMenuItem(R.id.action_cart);
        idle();
        // 36 on the oil plus 18% of the biscuits' 105, which is 18.90, give 54.90.
        assertEquals("54.90", text(content(h), R.id.txttax));
        // The net amounts 300 and 105 give 405.00, and 405 plus 54.90 tax is the 459.90 total.
        assertEquals("405.00", text(content(h), R.id.txtamt));
        assertEquals("459.90  Items : 2 No.", text(content(h), R.id.textView91));
    }

    @Test
    public void cartChangesQuantityAndRemovesItem() {
        Home h = login("ACME01", "ravi", "ravi123");
        add(h, "Basmati Rice", "Bag", "2", null, null);
        add(h, "Soap Bar", "Box", "1", null, null);
        nav(h, R.id.nav_cart);
        ListView cart = content(h).findViewById(R.id.cartitemList);
        assertEquals(2, cart.getAdapter().getCount());
        // The cart dialog changes a row's quantity; the position is also passed as the id.
        cart.getOnItemLongClickListener().onItemLongClick(cart, cart.getAdapter().getView(0, null, cart), 0, 1);
        ((EditText) dialog().findViewById(R.id.editText7)).setText("3");
        dialog().findViewById(R.id.butadd).performClick();
        idle();
        // The 2 bags became 3 at 350, so 1050.
        assertEquals(1050, amt(h, "Basmati Rice"), 0.001);
        cart.getOnItemLongClickListener().onItemLongClick(cart, cart.getAdapter().getView(1, null, cart), 1, 2);
        // button10 asks for confirmation before anything is removed; the count is checked only
        // after yes.
        dialog().findViewById(R.id.button10).performClick();
        assertEquals("Are you sure, Do you want to remove this Item?", dialogText());
        yes();
        assertEquals(1, cart.getAdapter().getCount());
        assertEquals("1050.00  Items : 1 No.", text(content(h), R.id.textView91));
    }

    static void placeOrder(Home h, String remark) {
        content(h).findViewById(R.id.button71).performClick();
        ((EditText) dialog().findViewById(R.id.editText8)).setText(remark);
        dialog().findViewById(R.id.button8).performClick();
        assertEquals("Confirm to place order?", dialogText());
        yes();
    }

    /** Places the order while the server refuses the login, answers No to resending, then restores the login. */
    void placeRefused(Home h, String code, String user, String remark) {
        // Map.put returns the previous value, so the real password is kept and written back after
        // the refused attempt.
        String pass = server.login(code, user).put("password", "x");
        placeOrder(h, remark);
        // No to "resend now" leaves the order saved but unsent.
        press(android.content.DialogInterface.BUTTON_NEGATIVE);
        server.login(code, user).put("password", pass);
    }

    /** Logs in to ACME01, puts 2 bags of rice in the cart and places the order from the cart. */
    static Home orderTwoBagsOfRice(String remark) {
        Home h = login("ACME01", "ravi", "ravi123");
        add(h, "Basmati Rice", "Bag", "2", null, null);
        nav(h, R.id.nav_cart);
        placeOrder(h, remark);
        return h;
    }

    @Test
    public void placeOrderSendsItAndShowsHistory() {
        Home h = orderTwoBagsOfRice("deliver by friday");
        assertTrue(shown(h) instanceof orderHistory);
        DBHelper db = new DBHelper(h);
        assertEquals(0, db.getCount("Select * From MyCart"));
        // Status 1 marks an order the server accepted.
        assertEquals(1, db.Getint("Select status From MyOrderMaster"));
        assertEquals(1, db.getCount("Select * From MyOrderItems"));
        Map<String, String> order = server.orders().get(0);
        assertEquals("deliver by friday", order.get("NARRATION"));
        // The server holds one line per item as name x quantity @ rate = amount.
        assertEquals("Basmati Rice x 2.0 @ 350.0 = 700.0\n", order.get("ITEMS"));
    }

    @Test
    public void itemNameWithApostropheReachesOrderAndServer() {
        Home h = login("DELTA04", "joe", "joe321");
        add(h, "Men's Shirt", "Pcs", "2", null, null);
        nav(h, R.id.nav_cart);
        placeOrder(h, "x");
        // The apostrophe reaches both the local order table and the server unchanged.
        assertEquals("Men's Shirt", new DBHelper(h).GetString("Select Itemname From MyOrderItems"));
        assertEquals("Men's Shirt x 2.0 @ 499.0 = 998.0\n", server.orders().get(0).get("ITEMS"));
    }

    /** Taps, then the screen is rebuilt (as on rotation) before the server's reply arrives. */
    static void rebuildBeforeReply(Home h, Runnable tap) {
        java.util.List<Runnable> sending = new java.util.ArrayList<>();
        // AsyncTask runnables are collected instead of run, so the request waits until the
        // activity has been recreated.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(sending::add);
        tap.run();
        idle();
        h.recreate();
        // Replies are handled only now, by the rebuilt screen.
        sending.forEach(Runnable::run);
        idle();
    }

    @Test
    public void orderSentWhileTheScreenIsRebuiltIsMarkedSent() {
        Home h = login("ACME01", "ravi", "ravi123");
        add(h, "Basmati Rice", "Bag", "2", null, null);
        nav(h, R.id.nav_cart);
        content(h).findViewById(R.id.button71).performClick();
        ((EditText) dialog().findViewById(R.id.editText8)).setText("r");
        dialog().findViewById(R.id.button8).performClick();
        rebuildBeforeReply(h, () -> button(android.content.DialogInterface.BUTTON_POSITIVE).performClick());
        // The order still ends as sent even though the screen that sent it is gone.
        assertEquals(1, new DBHelper(h).Getint("Select status From MyOrderMaster"));
    }

    @Test
    public void resubmitWhileTheScreenIsRebuiltIsMarkedSent() {
        Home h = login("ACME01", "ravi", "ravi123");
        add(h, "Basmati Rice", "Bag", "2", null, null);
        nav(h, R.id.nav_cart);
        placeRefused(h, "ACME01", "ravi", "r");
        // A history row opens its details, whose txtsubmit sends the order again.
        shadowOf((ListView) content(h).findViewById(R.id.lview)).performItemClick(0);
        idle();
        rebuildBeforeReply(h, () -> content(h).findViewById(R.id.txtsubmit).performClick());
        assertEquals(1, new DBHelper(h).Getint("Select status From MyOrderMaster"));
    }

    @Test
    public void emptyCartAndRefusedOrder() {
        Home h = login("ACME01", "ravi", "ravi123");
        nav(h, R.id.nav_cart);
        content(h).findViewById(R.id.button71).performClick();
        // With an empty cart no order is made; yes goes back to the item list.
        assertEquals(" !!! Cart is Empty.!!! \n Please Add items in cart to place order", dialogText());
        yes();
        assertTrue(shown(h) instanceof homeMenu);
        add(h, "Basmati Rice", "Bag", "1", null, null);
        nav(h, R.id.nav_cart);
        // The server no longer accepts the stored password, so the order is refused.
        server.login("ACME01", "ravi").put("password", "changed-elsewhere");
        placeOrder(h, "x");
        assertEquals("Error while Registering Order please try Again. Do you want to resend it now?", dialogText());
        press(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown(h) instanceof orderHistory);
        assertTrue(noDialogOpen()); // the remark dialog went with the answer
        // Status 0: the order was kept locally but not sent.
        assertEquals(0, new DBHelper(h).Getint("Select status From MyOrderMaster"));
    }

    @Test
    public void orderStatusDetailsAndResubmit() {
        Home h = orderTwoBagsOfRice("first");
        // Order 1 gets status 2 and a note from the server, shown below as Confirmed.
        server.setOrderStatus("1", 2, "Dispatched today");
        add2(h);
        placeRefused(h, "ACME01", "ravi", "second");
        nav(h, R.id.nav_orders);
        ListView history = content(h).findViewById(R.id.lview);
        assertEquals(2, history.getAdapter().getCount());
        // Row 0 is order 2, still unsent; row 1 is order 1.
        shadowOf(history).performItemClick(1); // newest first: order 1 is second
        idle();
        View d = content(h);
        assertEquals("Confirmed", text(d, R.id.txtdsts));
        assertEquals("Dispatched today", text(d, R.id.textView34));
        assertEquals("700.00", text(d, R.id.txttot));
        assertEquals(1, ((ListView) d.findViewById(R.id.lidetails)).getAdapter().getCount());
        // An order that was sent offers no resubmit.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.txtsubmit).getVisibility());
        ((androidx.drawerlayout.widget.DrawerLayout) h.findViewById(R.id.drawer_layout)).closeDrawer(androidx.core.view.GravityCompat.START, false);
        h.onBackPressed(); // back from the details goes to the history
        idle();
        history = content(h).findViewById(R.id.lview);
        shadowOf(history).performItemClick(0);
        idle();
        assertEquals("Not Submitted", text(content(h), R.id.txtdsts));
        content(h).findViewById(R.id.txtsubmit).performClick();
        idle();
        assertTrue(shown(h) instanceof orderHistory);
        assertEquals(2, server.orders().size());
        // The resent order 2 reaches the server and turns to status 1.
        assertEquals(1, new DBHelper(h).Getint("Select status From MyOrderMaster where OrderID=2"));
    }

    double sent(int order, String field) {
        // Server fields arrive as text; comparing with delta 0 means the digits must survive
        // exactly.
        return Double.parseDouble(server.orders().get(order).get(field));
    }

    @Test
    public void amountsKeepEveryDigitFromHeaderToServerAndHistory() {
        Home h = login("GAMMA03", "asha", "asha789");
        assertEquals("Outstandings as On 2026-12-10\n Rs. 18250.75", HomeJobsTest.text(h, R.id.out));
        ListView items = content(h).findViewById(R.id.itemList);
        int generator = row(items, "Generator");
        assertEquals("1020425.00", text(items.getAdapter().getView(generator, null, items), R.id.trate));
        items.getOnItemLongClickListener().onItemLongClick(items, items.getAdapter().getView(generator, null, items), generator, 2);
        ListView slabs = next(h, PriceListDialogActivity.class).findViewById(R.id.listView);
        assertEquals("1020425.00/Nos", text(slabs.getAdapter().getView(0, null, slabs), R.id.tvRate));
        // 3 at 10001.19 give 30003.57; 18% of that is 5400.6426, kept as 5400.64, for 35404.21.
        add(h, "Steel Rod", "Pcs", "3", null, null); // 30003.57 and 18% tax 5400.64
        assertEquals("35404.21  Items : 1 No.", text(content(h), R.id.textView9));
        nav(h, R.id.nav_cart);
        placeOrder(h, "site 4");
        assertEquals(35404.21, sent(0, "AMOUNT"), 0);
        assertEquals(5400.64, sent(0, "TAX"), 0);
        assertEquals(30003.57, sent(0, "TOT"), 0);
        assertEquals("Steel Rod x 3.0 @ 10001.19 = 30003.57\n", server.orders().get(0).get("ITEMS"));
        assertEquals("10001.19/Pcs", new DBHelper(h).GetString("Select QTYDISPLAY From MyOrderItems where Itemname='Steel Rod'")); // sent as AMTNEW
        nav(h, R.id.nav_home);
        add(h, "Generator", "Nos", "1", null, null);
        nav(h, R.id.nav_cart);
        placeRefused(h, "GAMMA03", "asha", "site 5");
        // The rate is stored as the full 1020425, not rounded.
        assertEquals(1020425, new DBHelper(h).GetDouble("Select rate From MyOrderItems where Itemname='Generator'"), 0);
        ListView history = content(h).findViewById(R.id.lview);
        // Newest first: 1020425 plus 122451 tax, which is 12%, gives 1142876.
        assertEquals("1142876.00", text(history.getAdapter().getView(0, null, history), R.id.textView17));
        assertEquals("35404.21", text(history.getAdapter().getView(1, null, history), R.id.textView17));
        shadowOf(history).performItemClick(0);
        idle();
        content(h).findViewById(R.id.txtsubmit).performClick(); // sent again from Order Details
        idle();
        assertEquals(1142876, sent(1, "AMOUNT"), 0);
        assertEquals(122451, sent(1, "TAX"), 0);
        assertEquals("Generator x 1.0 @ 1020425.0 = 1020425.0\n", server.orders().get(1).get("ITEMS"));
    }

    /**
     * Back to the item list, one box of soap into the cart, then back to the cart so an order can
     * be placed.
     */
    static void add2(Home h) {
        nav(h, R.id.nav_home);
        add(h, "Soap Bar", "Box", "1", null, null);
        nav(h, R.id.nav_cart);
    }
}
