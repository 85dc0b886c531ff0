/*
 * Holds one row of the games table and builds it from a cursor: a bundle name, two nullable dates
 * in epoch seconds, a reward flag and a list of interstitial dates kept as JSON text. fromCursor
 * looks each column up by name, so column order does not matter, but a missing column throws.
 * isOnFire then compares the flag and due date with the current clock on each read.
 */
package com.dravitia.androidplugin.model

import android.database.Cursor
import com.dravitia.androidplugin.ContentProviderHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

data class GameData(
    val bundle: String,
    val lastPlayedTime: Long?,
    val isHighestReward: Boolean,
    val onHighestRewardDueDate: Long?,
    val lastInterstitials: List<Long>?
) {
    // Derived, with no backing field, so Gson does not write it. Dates are epoch seconds.
    val isOnFire: Boolean
        get() = isHighestReward && (onHighestRewardDueDate ?: 0L) > System.currentTimeMillis() / 1000

    companion object {
        fun fromCursor(cursor: Cursor): GameData {
            fun column(name: String) = cursor.getColumnIndexOrThrow(name)
            // Gives null when the column is SQL null, so a game that was never played keeps a null
            // date rather than 0.
            fun long(name: String) = if (cursor.isNull(column(name))) null else cursor.getLong(column(name))
            return GameData(
                bundle = cursor.getString(column("bundle")),
                lastPlayedTime = long("lastPlayedTime"),
                isHighestReward = ContentProviderHelper.toBoolean(
                    if (cursor.isNull(column("isHighestReward"))) null else cursor.getInt(column("isHighestReward"))
                ),
                onHighestRewardDueDate = long("onHighestRewardDueDate"),
                lastInterstitials = cursor.getString(column("lastInterstitials"))?.let {
                    // The anonymous TypeToken carries the List<Long> element type, which erasure
                    // would otherwise lose, so Gson builds Long elements.
                    Gson().fromJson<List<Long>>(it, object : TypeToken<List<Long>>() {}.type)
                }
            )
        }
    }
}
