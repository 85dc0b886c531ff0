// Stand-in for the other app's content provider, which can't be had here. It keeps user_table
// and games_table in memory, written from the calls that ContentProviderHelper makes.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.google.gson.JsonParser

class StandInProvider : ContentProvider() {
    private val columns = mapOf(
        "user_table" to arrayOf("user_id", "ref_code"),
        "games_table" to arrayOf("bundle", "lastPlayedTime", "isHighestReward", "onHighestRewardDueDate", "lastInterstitials")
    )
    private val rows = mutableMapOf<String, MutableList<Array<Any?>>>()

    private fun table(uri: Uri) = uri.lastPathSegment!!

    private fun rowsOf(uri: Uri) = rows.getOrPut(table(uri)) { mutableListOf() }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(columns.getValue(table(uri)))
        rowsOf(uri).forEach { cursor.addRow(it) }
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rowsOf(uri).add(columns.getValue(table(uri)).map { values?.get(it) }.toTypedArray())
        return uri
    }

    // GAMES_JSON holds every game: the table becomes exactly that list.
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val games = JsonParser.parseString(values?.getAsString("GAMES_JSON") ?: return 0).asJsonArray
        val names = columns.getValue(table(uri))
        val tableRows = rowsOf(uri)
        tableRows.clear()
        games.forEach { game ->
            tableRows.add(names.map { name ->
                val value = game.asJsonObject.get(name)
                when {
                    value == null || value.isJsonNull -> null
                    value.isJsonArray -> value.toString()
                    value.asJsonPrimitive.isBoolean -> if (value.asBoolean) 1 else 0
                    value.asJsonPrimitive.isNumber -> value.asLong
                    else -> value.asString
                }
            }.toTypedArray())
        }
        return games.size()
    }

    /**
     * Deletes nothing and always returns 0, whatever the uri or selection, whereas a
     * ContentProvider's delete is meant to remove the matching rows and return how many it
     * removed.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun getType(uri: Uri): String? = null
}
