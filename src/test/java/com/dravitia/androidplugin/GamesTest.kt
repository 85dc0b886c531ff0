/*
 * Checks the game-date jobs of ContentProviderHelper against StandInProvider on the games
 * authority. Each test seeds rows with insertGame, calls one helper and then reads the whole table
 * back through games(), which decodes each row with GameData.fromCursor. All times are epoch
 * seconds near now, which is fixed when JUnit builds the instance for each test. setUp registers a
 * new provider before every test, so rows from one test never reach the next.
 */
package com.dravitia.androidplugin

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import com.dravitia.androidplugin.model.GameData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInProvider

@RunWith(RobolectricTestRunner::class)
class GamesTest {
    private val gamesUri = Uri.parse("content://com.dravitia.cuze.provider.games/games_table")
    /**
     * Taken once per test, so offsets such as now + 60 are still in the future when the assertions
     * run.
     */
    private val now = System.currentTimeMillis() / 1000
    private lateinit var resolver: ContentResolver

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(StandInProvider::class.java, "com.dravitia.cuze.provider.games")
        resolver = RuntimeEnvironment.getApplication().contentResolver
    }

    private fun insertGame(bundle: String, lastPlayedTime: Long? = null, interstitials: String? = null, dueDate: Long? = null) {
        resolver.insert(gamesUri, ContentValues().apply {
            put("bundle", bundle)
            put("lastPlayedTime", lastPlayedTime)
            // The flag follows dueDate: 1 when a due date is given, else 0, so callers mark a game
            // on fire just by passing a date.
            put("isHighestReward", if (dueDate != null) 1 else 0)
            put("onHighestRewardDueDate", dueDate)
            // Raw JSON array text, stored just as given.
            put("lastInterstitials", interstitials)
        })
    }

    /**
     * Keyed by bundle, so a duplicate bundle would keep only its later row.
     */
    private fun games(): Map<String, GameData> {
        val cursor = resolver.query(gamesUri, null, null, null, null)!!
        val games = mutableMapOf<String, GameData>()
        while (cursor.moveToNext()) {
            GameData.fromCursor(cursor).let { games[it.bundle] = it }
        }
        return games
    }

    @Test
    fun setLastPlayDateStoresWholeSecondsForThatGameOnly() {
        insertGame("a", 100)
        insertGame("b")
        // Expects 1234.9 to be stored as 1234, a truncation to whole seconds rather than rounding
        // to 1235, and expects game b to stay untouched.
        ContentProviderHelper.setLastPlayDate("a", 1234.9, resolver)
        val stored = games()
        assertEquals(1234L, stored.getValue("a").lastPlayedTime)
        assertNull(stored.getValue("b").lastPlayedTime)

        ContentProviderHelper.setLastPlayDate("unknown", 5.0, resolver)
        // GameData is a data class, so this map equality compares every field and proves that an
        // unknown bundle changes no row.
        assertEquals(stored, games())
    }

    @Test
    fun setInterstitialDateStoresDateWhileCycleRuns() {
        // The one earlier interstitial, 10 seconds old, lies inside the 3600-second window. The
        // test expects false, the new date appended after it and lastPlayedTime set to the same
        // date.
        insertGame("a", interstitials = "[${now - 10}]")
        assertFalse(ContentProviderHelper.setInterstitialDate("a", now.toDouble(), 3600.0, resolver))
        val stored = games().getValue("a")
        assertEquals(listOf(now - 10, now), stored.lastInterstitials)
        assertEquals(now, stored.lastPlayedTime)
    }

    @Test
    fun setInterstitialDateEndingCycleDropsOldDatesEverywhere() {
        // Both earlier dates, 7200 and 7000 seconds old, fall outside the window. The test expects
        // a to keep only the new date and b to be left with an empty list rather than null.
        insertGame("a", interstitials = "[${now - 7200}]")
        insertGame("b", interstitials = "[${now - 7000}]")
        assertFalse(ContentProviderHelper.setInterstitialDate("a", now.toDouble(), 3600.0, resolver))
        val stored = games()
        assertEquals(listOf(now), stored.getValue("a").lastInterstitials)
        assertEquals(emptyList<Long>(), stored.getValue("b").lastInterstitials)
    }

    @Test
    fun setInterstitialDateEndingCycleSeesAnotherGameInWindow() {
        // b's date, 100 seconds old, is inside the 3600-second window, so true is expected.
        insertGame("a", interstitials = "[${now - 7200}]")
        insertGame("b", interstitials = "[${now - 100}]")
        assertTrue(ContentProviderHelper.setInterstitialDate("a", now.toDouble(), 3600.0, resolver))
    }

    @Test
    fun setNextGameOnFirePrefersNeverPlayedGame() {
        // An empty table gives null. So does a table whose only game is the bundle passed in,
        // since no other game is left to choose.
        assertNull(ContentProviderHelper.setNextGameOnFire("a", 1.0, resolver))
        insertGame("a", 500)
        assertNull(ContentProviderHelper.setNextGameOnFire("a", 1.0, resolver))
        insertGame("b")
        insertGame("c", 100, dueDate = now + 60)
        // The bundle x is in no row. b has never been played, so it is expected to win over a
        // (500) and c (100), even though c is currently on fire.
        assertEquals("b", ContentProviderHelper.setNextGameOnFire("x", (now + 3600).toDouble(), resolver))
        val stored = games()
        assertTrue(stored.getValue("b").isHighestReward)
        assertEquals(now + 3600, stored.getValue("b").onHighestRewardDueDate)
        // Moving the fire is expected to clear both the flag and the due date on every other game.
        for (other in listOf("a", "c")) {
            assertFalse(stored.getValue(other).isHighestReward)
            assertNull(stored.getValue(other).onHighestRewardDueDate)
        }
        assertEquals("b", ContentProviderHelper.getCurrentGameOnFire(resolver))
    }

    @Test
    fun setNextGameOnFireElsePicksLeastRecentlyPlayed() {
        insertGame("a", 500)
        insertGame("b", 50)
        insertGame("c", 100)
        insertGame("d", 10, dueDate = now + 60)
        // d is flagged and its due date, now + 60, is still ahead.
        assertEquals("d", ContentProviderHelper.getCurrentGameOnFire(resolver))
        // Expects c. b is the bundle passed in and d is the game on fire, so among a (500) and c
        // (100) the earlier-played c wins, even though d (10) was played earliest of all.
        assertEquals("c", ContentProviderHelper.setNextGameOnFire("b", (now - 1).toDouble(), resolver))
        // The new due date, now - 1, has already passed and d has lost its flag, so no game is
        // expected to be on fire.
        assertNull(ContentProviderHelper.getCurrentGameOnFire(resolver))
    }
}
