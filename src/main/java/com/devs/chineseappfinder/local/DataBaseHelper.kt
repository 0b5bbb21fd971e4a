/*
 * Keeps a local SQLite table of app ids, names and data versions, and checks installed apps
 * against it. getInstance hands out one shared helper. Callers feed it batches of AppInfo entries
 * whose insOrDel flag says whether each id is added or removed. They then match installed apps
 * against the stored ids, or read every stored row back.
 */
package com.devs.chineseappfinder.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.devs.chineseappfinder.dto.AppInfo

class DataBaseHelper private constructor(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, 1) {

    override fun onCreate(db: SQLiteDatabase) { // 当首次使用数据库时调用
        // The unique constraint on the app id column is what lets the conflict-ignoring insert
        // below skip an id that is already stored instead of adding a second row.
        val sql = ("CREATE TABLE IF NOT EXISTS " + TABLE_APPS + "("
                + CN_ID+ " INTEGER PRIMARY KEY AUTOINCREMENT," // Define auto-incrementing primary key
                + CN_APP_ID + " text not null unique,"
                + CN_APP_NAME + " text,"
                + CN_DATA_VER + " integer)")
        db.execSQL(sql)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun isTableEmpty(): Boolean { // Returns true when the table has at least one row
        val db = this.readableDatabase
        val c = db.rawQuery("SELECT * FROM $TABLE_APPS", null)
        val recordExists = c.moveToFirst()
        c.close()
        db.close()
        return recordExists
    }

    /**
     * Applies entries in list order: a flag of 1 inserts the id, name and data version, and a flag
     * of 0 deletes the rows with that id. A null list, or a null or other flag value, changes
     * nothing. A failure on one entry is printed and the loop goes on to the next, so a batch can
     * end up partly applied.
     */
    fun insertOrIgnoreOrDelete(appInfoList: List<AppInfo>?) {
        val db: SQLiteDatabase = this.writableDatabase
        val cv = ContentValues()

        if (appInfoList != null) {
            for (appInfo in appInfoList) {
                try {
                    val insOrDel = appInfo.insOrDel
                    // 1 = insert, 0 = delete
                    if (insOrDel != null && insOrDel == 1) {
                        cv.clear()
                        cv.put(CN_APP_ID, appInfo.appId)
                        cv.put(CN_APP_NAME, appInfo.appName)
                        cv.put(CN_DATA_VER, appInfo.dataVer)
                        // When the id is already stored, the existing row stays as it is, so a
                        // newer name or data version for that id is not written.
                        db.insertWithOnConflict(TABLE_APPS, null, cv, SQLiteDatabase.CONFLICT_IGNORE) //忽略一切错误
                    } else if (insOrDel != null && insOrDel == 0) {
                        db.execSQL("delete from $TABLE_APPS where $CN_APP_ID = ?", arrayOf("${appInfo.appId}"))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        db.close()
    }

    /**
     * Returns the installed entries themselves, not rows read from the table, in the order of the
     * input list. Because app ids are unique in the table, each installed app matches at most one
     * row and so appears at most once.
     */
    fun getCHApps(installedApps: List<AppInfo>): List<AppInfo> { // 得到装在软件中的中文app
        val db = this.readableDatabase
        val chApps: MutableList<AppInfo> = ArrayList()
        for (appInfo in installedApps) {
            val cursor = db.rawQuery("select * from $TABLE_APPS where $CN_APP_ID = ?", arrayOf("${appInfo.appId}"))
            if (cursor != null && cursor.moveToFirst()) {
                do { // 使用循环来获取数据
                    chApps.add(appInfo)
                } while (cursor.moveToNext())
            }
            cursor?.close()
        }
        return chApps
    }

    fun getAllApps(): List<AppInfo>  { // 得到数据库中所有的app
        val db = this.readableDatabase
        val apps: MutableList<AppInfo> = ArrayList()
        val cursor = db.rawQuery("SELECT * FROM $TABLE_APPS", null)
        // The loop runs count times and moves the cursor before each read, so the first moveToNext
        // lands on the first row.
        val length = cursor.count
        for (i in 0 until length){
            cursor.moveToNext()
            val rowId = cursor.getInt(cursor.getColumnIndex(CN_ID))
            val appId = cursor.getString(cursor.getColumnIndex(CN_APP_ID))
            val name = cursor.getString(cursor.getColumnIndex(CN_APP_NAME))
            val dataVer = cursor.getInt(cursor.getColumnIndex(CN_DATA_VER))

            // The row id goes into the AppInfo constructor, and the other columns are set on the
            // object after it is built.
            val appInfo = AppInfo(rowId)
            appInfo.appId = appId
            appInfo.appName = name
            appInfo.dataVer = dataVer

            apps.add(appInfo)
        }
        cursor.close()
        db.close()
        return apps
    }

    companion object {
        private val TAG: String = DataBaseHelper::class.java.simpleName

        @JvmField
        val TABLE_APPS = "apps"

        const val CN_ID = "_id"
        const val CN_APP_ID = "app_id"
        const val CN_APP_NAME = "app_name"
        const val CN_DATA_VER = "data_ver"

        /**
         * Holds the single helper. getInstance creates it on the first call and returns the same
         * object afterwards, and being synchronized keeps two threads from building two helpers.
         * If the constructor throws, the error is printed, null is returned and the next call
         * tries again.
         */
        private var instance: DataBaseHelper? = null

        private const val DB_NAME = "nomorech-1.0.0db"
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context) : DataBaseHelper? {
            if (instance == null) {
                try {
                    instance = DataBaseHelper(context)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return instance
        }
    }
}
