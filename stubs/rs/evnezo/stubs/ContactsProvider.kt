/*
 * Stand-in for the phone's contacts provider (authority "com.android.contacts"), which Robolectric
 * does not have, for the one lookup the app makes: ContactsContract.PhoneLookup.CONTENT_FILTER_URI
 * with a number appended. Contacts are given to it by insert with a Phone.NUMBER value; the lookup
 * returns the contacts whose number matches as the system's does (PhoneNumberUtils.compare, which
 * ignores formatting and a country prefix). Registered by the start and the tests with
 * Robolectric.setupContentProvider(.., ContactsContract.AUTHORITY).
 */
package rs.evnezo.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.PhoneLookup
import android.telephony.PhoneNumberUtils

class ContactsProvider : ContentProvider() {
    private val numbers = mutableListOf<String>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        numbers += values!!.getAsString(Phone.NUMBER)
        return ContentUris.withAppendedId(uri, numbers.size.toLong())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val wanted = uri.lastPathSegment ?: ""
        val cursor = MatrixCursor(arrayOf(PhoneLookup._ID, PhoneLookup.NUMBER))
        numbers.forEachIndexed { i, n -> if (PhoneNumberUtils.compare(n, wanted)) cursor.addRow(arrayOf<Any>(i + 1L, n)) }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
