/*
 * Small helper around one SQLiteDatabase handle: it runs statements and checks or counts query
 * rows. It uses either a handle passed in by the caller or one opened on "MClient" through the
 * application instance. HasRaws and RawCount close their cursors, while GetData hands its cursor
 * to the caller to close.
 */
package com.ralrivex.manup.mclient;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.AppCompatActivity;

public class DBActions extends AppCompatActivity {
    private SQLiteDatabase mDataBase;

    public DBActions(SQLiteDatabase db) {
        mDataBase = db;
    }

    public DBActions() {
        mDataBase = MclientApplication.instance.openOrCreateDatabase("MClient", MODE_PRIVATE, null);
    }


    public void RunQuery(String query, Object... args) {

        mDataBase.execSQL(query, args);
    }

    public Cursor GetData(String query) {
        return mDataBase.rawQuery(query, null);
    }

    /**
     * Returns true when the query yields at least one row; args bind to "?" placeholders in q.
     */
    public boolean HasRaws(String q, String... args) {
        boolean flag = false;
        Cursor c = mDataBase.rawQuery(q, args);

        if (c != null) {
            if (c.getCount() > 0) {
                flag = true;
            }
            else
                flag = false;
            c.close();
        }
        return flag;
    }

    /**
     * Counts rows by running the full query, and returns 0 when no cursor comes back.
     */
    public int RawCount(String q)
    {
        Cursor c = mDataBase.rawQuery(q, null);
        int count=0;
        if (c != null) {
            count = c.getCount();
            c.close();

        }
        return  count;
    }
}
