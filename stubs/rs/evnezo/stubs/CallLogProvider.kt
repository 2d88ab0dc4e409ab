/*
 * Stand-in for the phone's call log provider (CallLog.Calls.CONTENT_URI, authority "call_log"),
 * which Robolectric does not have. It keeps the columns that MissedCallProcessor reads (_id,
 * number, type, date) in an in-memory SQLite table named like the system's, so a query applies
 * its selection, selection arguments and sort order as the system provider does. insert adds a
 * row and notifies observers of CallLog.Calls.CONTENT_URI, as a new call does on a phone.
 * Registered by the start and the tests: Robolectric.setupContentProvider(.., CallLog.AUTHORITY).
 */
package rs.evnezo.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog

class CallLogProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER, date INTEGER)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        db.query("calls", projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insertOrThrow("calls", null, values)
        context!!.contentResolver.notifyChange(CallLog.Calls.CONTENT_URI, null)
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id)
    }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
