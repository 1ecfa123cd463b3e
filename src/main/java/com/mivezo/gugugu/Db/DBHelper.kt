/*
 * Stores proxy entries in a SQLite file through Android's SQLiteOpenHelper. One table holds
 * proxies keyed by integer id, and another holds subscriptions keyed by name. Each method opens
 * the writable database, runs one query or write, and closes it before returning, so no connection
 * is held between calls. Reads copy each row into a fresh ProxyDetail, and writes take their
 * column values from one.
 */
package com.mivezo.gugugu.Db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DBHelper(context: Context, ):
    SQLiteOpenHelper(context, DATABASE_NAME,null,DATABASE_VER) {


      /**
       * Table and column names used to build every query. COL_NAME and COL_LINK name columns in
       * both tables, so renaming one changes both schemas.
       */
      companion object{
          private var DATABASE_VER = 1
          private var DATABASE_NAME = "Dornetix.db"
          private var TABLE_NAME = "ScanProxy"
          private var COL_ID = "Id"
          private var COL_NAME = "Name"
          private var COL_TYPE = "Type"
          private var COL_LINK = "Link"
          private var SUB_TABLE_NAME="subscriber"
      }

    /**
     * Runs only when the database file is first created. Subscriptions are unique by name because
     * name is that table's primary key, while proxies are unique by id.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        var CREAT_TABLE_QUERY= "CREATE TABLE  " + TABLE_NAME + " ( " +
                COL_ID +"  INTEGER PRIMARY KEY , " +
                COL_NAME +"  TEXT, " +
                COL_TYPE+" INTEGER," +
                COL_LINK +" TEXT)"

        var CREAT_SUB= "CREATE TABLE  " + SUB_TABLE_NAME + " ( " +
                COL_NAME +"  TEXT PRIMARY KEY ," +
                COL_LINK +" TEXT)"

        db!!.execSQL(CREAT_TABLE_QUERY)
        db.execSQL(CREAT_SUB)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    fun getAllProxy(): MutableList<ProxyDetail> {
        var listProxy =  mutableListOf<ProxyDetail>()
        // Lists every proxy except the row with id 1, which getCurrentProxy reads on its own. For
        // stored ids 1, 5 and -3 this returns 5 and -3, in whatever order SQLite yields, since no
        // ORDER BY is given.
        var selectQuery = "SELECT * FROM "+ TABLE_NAME +" WHERE " + COL_ID + " != 1"
        var db = this.writableDatabase
        var cursor = db.rawQuery(selectQuery,null)
        if (cursor.moveToFirst()) {
            do {
                val proxy = ProxyDetail()
                proxy.id = cursor.getInt(cursor.getColumnIndex(COL_ID))
                proxy.name = cursor.getString(cursor.getColumnIndex(COL_NAME))
                proxy.type = cursor.getInt(cursor.getColumnIndex(COL_TYPE))
                proxy.link = cursor.getString(cursor.getColumnIndex(COL_LINK))

                listProxy.add(proxy)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return listProxy
    }

    /**
     * The result is a detached copy, so changing its fields affects the database only once it is
     * passed to updateProxy.
     */
    fun getCurrentProxy(): ProxyDetail? {
        var db = this.writableDatabase
        val proxy = ProxyDetail()
        // Only the row with id 1 counts as the current proxy. With no such row this returns null.
        var selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + COL_ID+"="+ 1
        var cursor = db.rawQuery(selectQuery,null)
        if (cursor.moveToFirst()) {
            proxy.id = cursor.getInt(cursor.getColumnIndex(COL_ID))
            proxy.name = cursor.getString(cursor.getColumnIndex(COL_NAME))
            proxy.type = cursor.getInt(cursor.getColumnIndex(COL_TYPE))
            proxy.link = cursor.getString(cursor.getColumnIndex(COL_LINK))
            cursor.close()
            db.close()
            return proxy

        }
        cursor.close()
        db.close()
        return null
    }


    /**
     * Subscription rows carry only name and link, so id and type of each returned ProxyDetail keep
     * the values ProxyDetail starts with.
     */
    fun getAllSub(): MutableList<ProxyDetail> {
        var listProxy= mutableListOf<ProxyDetail>()
        var selectQuery= "SELECT * FROM "+ SUB_TABLE_NAME+ " ";

        var db = this.writableDatabase
        var cursor= db.rawQuery(selectQuery,null)
        if (cursor.moveToFirst()){
            do {
                val proxy = ProxyDetail()
                proxy.name = cursor.getString(cursor.getColumnIndex(COL_NAME))
                proxy.link = cursor.getString(cursor.getColumnIndex(COL_LINK))
                listProxy.add(proxy)

            }while (cursor.moveToNext())

        }
        cursor.close()
        db.close()
        return listProxy
    }

    fun addProxy(proxy: ProxyDetail){
        val db= this.writableDatabase
        val values = ContentValues()
        values.put(COL_ID, proxy.id)
        values.put(COL_NAME, proxy!!.name)
        values.put(COL_TYPE, proxy!!.type)
        values.put(COL_LINK, proxy!!.link)

        // An id that already exists breaks the primary key, and SQLiteDatabase.insert then returns
        // -1 rather than throwing, so the table stays as it was and no error reaches the caller.
        db.insert(TABLE_NAME,null,values)
        db.close()
    }

    fun updateProxy(proxy: ProxyDetail):Int{
        val db= this.writableDatabase

        val values = ContentValues()
        values.put(COL_ID, proxy.id)
        values.put(COL_NAME, proxy.name)
        values.put(COL_TYPE, proxy.type)
        values.put(COL_LINK, proxy.link)


        // Matches by id and returns the count of rows changed: 1 when the id exists, 0 when it
        // does not, since id is the primary key.
        val result = db.update(TABLE_NAME, values, "$COL_ID=?", arrayOf(proxy.id.toString()))

        db.close()
        return result
    }

    /**
     * Only proxy.id is used. Deleting id 1 removes the current proxy, after which getCurrentProxy
     * returns null.
     */
    fun deleteProxy(proxy: ProxyDetail){
        var db = this.writableDatabase
        db.delete(TABLE_NAME, "$COL_ID=?", arrayOf(proxy.id.toString()))
        db.close()
    }

    /**
     * A name already in the subscriber table is rejected by its primary key, leaving the existing
     * row unchanged.
     */
    fun addSub(proxy: ProxyDetail){
        var db = this.writableDatabase
        val values = ContentValues()
        values.put(COL_NAME, proxy.name)
        values.put(COL_LINK, proxy.link)
        db.insert(SUB_TABLE_NAME, null, values)
        db.close()

    }

    /**
     * Matches on name only, so the link of the given object plays no part in which row is removed.
     */
    fun deleteSub(proxy: ProxyDetail){
        var db = this.writableDatabase
        db.delete(SUB_TABLE_NAME, "$COL_NAME=?", arrayOf(proxy.name.toString()))
        db.close()
    }

    fun updateSub(proxy: ProxyDetail):Int{
        val db= this.writableDatabase

        val values = ContentValues()
        values.put(COL_NAME, proxy.name)
        values.put(COL_LINK, proxy.link)

        // The row is found by the same name it is written with, so only the link can change.
        // Renaming needs deleteSub followed by addSub. Returns 1 if the name exists, otherwise 0.
        val result = db.update(SUB_TABLE_NAME, values, "$COL_NAME=?", arrayOf(proxy.name.toString()))

        db.close()
        return result
    }
}
