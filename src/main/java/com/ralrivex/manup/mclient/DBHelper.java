/*
 * Manages the app's SQLite database "MClient" and answers queries about a dealer's shopping cart,
 * activation settings and messages. onCreate builds only the contacts table, while most methods
 * read or write MyCart, ItemMaster, Activation and UserMessage, which it does not create. Cart
 * summaries come from getCartAmt and getCartTax, and gettaxStatus decides whether getCart adds the
 * tax. GetString, GetDouble, Getint, getCount and RunQuery run SQL supplied by the caller, and all
 * but getData close their cursor before returning.
 */
package com.ralrivex.manup.mclient;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "MClient";

    public DBHelper(Context context) {
        // Version 1 is passed here, so raising it makes onUpgrade run and drop the contacts table
        // with all its rows.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "create table contacts " +
                        "(id integer primary key, name text,phone text,email text, street text,place text)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the contacts table is dropped and rebuilt; the other tables this class queries are
        // left as they are.
        db.execSQL("DROP TABLE IF EXISTS contacts");
        onCreate(db);
    }

    /**
     * The cursor is returned open, so the caller must close it.
     */
    public Cursor getData(String sql) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(sql, null);
    }

    // Removes cart rows whose item no longer exists in ItemMaster
    public void deleteCart(String dealerCode) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The inner query finds this dealer's ItemIDs with no ItemMaster row, because the LEFT
        // JOIN leaves ID NULL for them. The outer DELETE then matches on ItemID alone, so it
        // removes every MyCart row with such an ItemID, whatever its DealerCode.
        db.execSQL("DELETE FROM MyCart WHERE ItemID in (Select ItemID from MyCart mc LEFT JOIN ItemMaster ON ItemID=ID where ID is null and mc.DealerCode=?) ",
                new Object[]{String.valueOf(dealerCode)});
    }

    public int getCount(String qry) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cc = db.rawQuery(qry, null);
        if (cc != null) {
            int count = cc.getCount();
            cc.close();
            return count;
        } else return 0;
    }

    public String getCart(String dealerCode) {
        SQLiteDatabase db = this.getReadableDatabase();
        // An aggregate with no GROUP BY always yields one row, so an empty cart gives a NULL sum
        // and a count of "0".
        Cursor cc = db.rawQuery("Select sum(amt), count(*) from MyCart mc where mc.DealerCode=?", new String[]{String.valueOf(dealerCode)});
        String itms = "0";
        if (cc != null) {
            cc.moveToFirst();
            String tot1 = cc.getString(0);
            if (tot1 == null) {
                tot1 = "0";
            } else {
                tot1 = cc.getString(0);
            }
            if (cc.getString(1) != null) {
                itms = cc.getString(1);
            }
            Double.valueOf(tot1);
            cc.close();
            // A tax status of 0 shows the bare amount; any other value adds getCartTax. For
            // example, 100 at 18% with 3 rows gives "118.00  Items : 3 No.".
            int taxSatus = gettaxStatus(dealerCode);
            if (taxSatus == 0) {
                return String.format("%.2f", getCartAmt(dealerCode)) + "  Items : " + itms + " No.";
            } else {
                return String.format("%.2f", getCartAmt(dealerCode) + getCartTax(dealerCode)) + "  Items : " + itms + " No.";
            }
        } else return "0 Items";
    }

    public int gettaxStatus(String dealerCode) {
        int taxstatus = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        // This expects an Activation row for the dealer, because getString on an empty cursor
        // throws.
        Cursor cc = db.rawQuery("Select taxStatus from Activation where code=?", new String[]{String.valueOf(dealerCode)});
        if (cc != null) {
            cc.moveToFirst();
            {
                String tst = cc.getString(0);
                if (tst == null) {
                    tst = "0";
                } else {
                    tst = cc.getString(0);
                }
                // A NULL taxStatus counts as 0, meaning untaxed, and non-numeric text throws
                // NumberFormatException.
                taxstatus = Integer.parseInt(tst);
            }
            cc.close();
        }
        return taxstatus;
    }

    // Tax is computed as two equal halves of the tax percentage, rounded to 2 decimals
    public double getCartTax(String dealerCode) {
        SQLiteDatabase db = this.getReadableDatabase();
        double res = 0;

        // The inner query sums amt for each TAXPER rate, and the outer query adds tot*tax/200
        // twice, so each rate is charged in full. A group of 1000 at 18.0 gives 90 + 90 = 180.
        Cursor cc = db.rawQuery("Select Sum(tot*(tax/200))+Sum(tot*(tax/200)) as 'tt'  From (Select sum(amt) 'tot', mc.TAXPER 'tax' from MyCart mc where mc.DealerCode=? group by mc.TAXPER)t",
                new String[]{String.valueOf(dealerCode)});
        if (cc != null) {
            cc.moveToFirst();
            // getDouble reads the NULL of an empty cart as 0.
            double totalamount = cc.getDouble(0);
            cc.close();
            // This rounds to cents: 12.3456 becomes 1234.56, then 1235 after Math.round, then
            // 12.35.
            res = Math.round(totalamount * 100) / 100d;
            return res;
        } else return res;
    }

    public double getCartAmt(String dealerCode) {
        SQLiteDatabase db = this.getReadableDatabase();
        double res = 0;
        // The sum is returned unrounded and without tax.
        Cursor cc = db.rawQuery("Select sum(amt) 'tot' from MyCart mc where mc.DealerCode=?", new String[]{String.valueOf(dealerCode)});
        if (cc != null) {
            cc.moveToFirst();
            // getDouble reads the NULL of an empty cart as 0.
            res = cc.getDouble(0);
            cc.close();
            return res;
        } else return res;
    }

    public String getCartTotal(String dealerCode) {
        SQLiteDatabase db = this.getReadableDatabase();
        String res = "0.00";

        Cursor cc = db.rawQuery("Select sum(amt) from MyCart mc where mc.DealerCode=?", new String[]{String.valueOf(dealerCode)});
        if (cc != null) {
            cc.moveToFirst();
            String ttl = cc.getString(0);
            if (ttl == null) {
                ttl = "0";
            } else {
                ttl = cc.getString(0);
            }
            double amt = Double.valueOf(ttl);
            cc.close();

            // The result always includes tax, whatever gettaxStatus says, unlike getCart. For
            // example, 100 plus 18 gives "118.00".
            double tt = getCartAmt(dealerCode) + getCartTax(dealerCode);
            res = String.format("%.2f", tt);
            return res;
        } else return res;
    }

    /**
     * execSQL is not meant for SELECT. An SQLException propagates, so true only means the
     * statement ran.
     */
    public boolean RunQuery(String qry, Object... args) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(qry, args);
        return true;
    }

    public int GetLastID(String tbl, String colName) {
        SQLiteDatabase db = this.getReadableDatabase();
        int res = 0;
        // The table and column are pasted into the SQL text, so they must be valid identifiers. An
        // empty table gives max NULL, which becomes 0; ids 1, 5 and 9 give 9.
        Cursor cc = db.rawQuery("Select max(" + colName + ") from " + tbl, null);
        if (cc != null) {
            cc.moveToFirst();
            res = Integer.valueOf(cc.getString(0) == null ? "0" : cc.getString(0));
            cc.close();
            return res;
        } else return res;

    }

    public String CheckSender(String sender) {
        SQLiteDatabase db = this.getReadableDatabase();
        String res = "";
        Log.e("sxdsTAG", "CheckSender: " + sender);
        // The % on both sides matches any SenderNo containing the sender, so "98765" matches
        // "+9198765". The code from the first matching row is returned, or "" when no row matches.
        Cursor cc = db.rawQuery("Select code From Activation where SenderNo like ?", new String[]{"%" + sender + "%"});
        if (cc != null) {
            if (cc.moveToFirst() && cc.getString(0) != null) res = cc.getString(0);
            cc.close();
            return res;
        } else return res;

    }

    /**
     * Returns the dealer's CustName, or "", and stores the message with status 0.
     */
    public String SaveMessage(String dealerCode, String sender, String msg) {
        Calendar calander = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String res = "";
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cc = db.rawQuery("Select CustName From Activation where code =?", new String[]{String.valueOf(dealerCode)});
        if (cc != null) {
            cc.moveToFirst();
            if (cc.getString(0) != null) res = cc.getString(0);
            cc.close();
        }
        // The lookup above only needed read access; the insert needs the writable handle.
        db = this.getWritableDatabase();
        try {
            // The message is stored URL-encoded, so a space becomes "+". If encoding throws, the
            // raw text is kept.
            msg = URLEncoder.encode(msg, "UTF-8");
        } catch (Exception ex) {
        }
        // The date is the local time formatted as "yyyy-MM-dd HH:mm".
        db.execSQL("Insert Into UserMessage(DealerCode, Sender, Message, date,status) values(?,?,?, ?,0) ",
                new Object[]{String.valueOf(dealerCode), String.valueOf(sender), String.valueOf(msg), simpleDateFormat.format(calander.getTime())});
        return res;
    }

    /**
     * Returns column 0 of the first row, or "" when it is NULL or there is no row.
     */
    public String GetString(String qry) {
        SQLiteDatabase db = this.getReadableDatabase();
        String res = "";
        Cursor cc = db.rawQuery(qry, null);
        if (cc != null) {
            if (cc.moveToFirst() && cc.getString(0) != null) res = cc.getString(0);
            cc.close();
            return res;
        } else return res;
    }

    public Double GetDouble(String qry) {
        SQLiteDatabase db = this.getReadableDatabase();
        Double res = 0.0;
        Cursor cc = db.rawQuery(qry, null);
        if (cc != null) {
            cc.moveToFirst();
            // getDouble reads a NULL first column as 0.
            res = cc.getDouble(0);
            cc.close();
            return res;
        } else return res;
    }

    public int Getint(String qry) {
        SQLiteDatabase db = this.getReadableDatabase();
        int res = 0;
        Cursor cc = db.rawQuery(qry, null);
        if (cc != null) {
            cc.moveToFirst();
            String temp = cc.getString(0);
            if (temp == null) temp = "0";
            cc.close();
            // Integer.valueOf rejects decimal text such as "2.5" with NumberFormatException.
            res = Integer.valueOf(temp);
            return res;
        } else return res;
    }
}
