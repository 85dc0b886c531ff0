/*
 * Reads and rewrites records behind two content provider URIs: a user table, whose first two
 * columns give a user id and a ref code, and a games table of GameData rows. Each of the three
 * game setters follows the same path: getGames reads all rows, the list is changed in memory with
 * data-class copies, and updateGames writes the whole list back as one Gson JSON string.
 * Timestamps arrive as Doubles, are truncated to Long epoch seconds, and are printed by
 * formatDates in the debug logs. Separate helpers turn a PEM public key into an RSA key and use it
 * to encrypt or decrypt Base64 strings, returning null on any failure.
 */
package com.dravitia.androidplugin

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravitia.androidplugin.model.GameData
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import javax.crypto.Cipher

private const val TAG = "ContentProviderHelper"

@SuppressLint("LogConditional")
object ContentProviderHelper {
    /**
     * Built from URL. Because URL is a compile-time const, its value is inlined and already set
     * when this line runs, even though it is declared after it.
     */
    val CONTENT_URI = Uri.parse(URL)
    private const val URL = "content://com.dravitia.cuze.provider/user_table"
    private const val GAMES_TABLE_URL = "content://com.dravitia.cuze.provider.games/games_table"

    /**
     * Returns column 0 of the user table. If the query yields several rows, the loop keeps
     * overwriting, so the last row wins. A null cursor, zero rows or a null cell all give an empty
     * string.
     */
    @JvmStatic
    fun getUserId(contentResolver: ContentResolver): String {
        val cursor = contentResolver.query(CONTENT_URI, null, null, null, null)
        var userId: String? = null
        if (cursor != null && cursor.count > 0) {
            while (cursor.moveToNext()) {
                userId = cursor.getString(0)
            }
        }
        cursor?.close()
        return userId.orEmpty()
    }

    /**
     * Runs the same query as getUserId but reads column 1. It keeps the same rules: the last row
     * wins, and no row or a null cell gives an empty string.
     */
    @JvmStatic
    fun getRefCode(contentResolver: ContentResolver): String {
        val cursor = contentResolver.query(CONTENT_URI, null, null, null, null)
        var refCode: String? = null
        if (cursor != null && cursor.count > 0) {
            while (cursor.moveToNext()) {
                refCode = cursor.getString(1)
            }
        }
        cursor?.close()
        return refCode.orEmpty()
    }

    /**
     * Encrypts the UTF-8 bytes with RSA OAEP under the given PEM key and returns the ciphertext as
     * single-line standard Base64. The early return null fires when the key cannot be parsed. Any
     * other exception, such as plaintext too long for one RSA block, is caught and also yields
     * null.
     */
    @JvmStatic
    fun encrypt(stringToEncrypt: String, clientPubKeyStr: String): String? {
        return runCatching {
            val publicKey = getPublicKeyFromString(clientPubKeyStr) ?: return null
            val plaintext = stringToEncrypt.toByteArray(Charsets.UTF_8)
            val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            Base64.getEncoder().encodeToString(cipher.doFinal(plaintext))
        }.getOrElse {
            null
        }
    }

    // The server signs with its private key, so the payload is opened with its public key.
    @JvmStatic
    fun decrypt(stringToDecrypt: String, serverPubKeyStr: String): String? {
        // Decodes the Base64 input, runs RSA with PKCS#1 v1.5 padding in decrypt mode, and reads
        // the result as UTF-8. An unparsable key returns null at once. Bad Base64, wrong padding
        // or a key mismatch throw inside runCatching and also come back as null, so callers cannot
        // tell these causes apart.
        return runCatching {
            val publicKey = getPublicKeyFromString(serverPubKeyStr) ?: return null
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.DECRYPT_MODE, publicKey)
            String(
                cipher.doFinal(Base64.getDecoder().decode(stringToDecrypt)),
                Charsets.UTF_8
            )
        }.getOrElse {
            null
        }
    }

    /**
     * Sets lastPlayedTime on the game whose bundle equals currentGameBundle, then writes all games
     * back. It does nothing when the table is empty or no bundle matches. The fraction of value is
     * dropped, so 1700000000.9 is stored as 1700000000.
     */
    @JvmStatic
    fun setLastPlayDate(currentGameBundle: String, value: Double, contentResolver: ContentResolver) {
        val date = value.toLong()
        Log.d(TAG, "----------------------------------------------\n---> setLastPlayDate(currentGameBundle = $currentGameBundle, value = $date)")
        val gamesData = getGames(contentResolver)
        Log.d(TAG, "---> setLastPlayDate() ${gamesData.size} games loaded from db")
        if (gamesData.isEmpty()) {
            return
        }
        Log.d(TAG, "---> setLastPlayDate() gamesData: \n${gamesData.map { " \n${it.bundle} | lastPlayed = ${it.lastPlayedTime} | isHighest = ${it.isHighestReward} | highestDueDate = ${it.onHighestRewardDueDate} | inters = ${it.lastInterstitials?.formatDates()}" }}")

        val currentGame = gamesData.find { it.bundle == currentGameBundle } ?: return
        Log.d(TAG, "---> setLastPlayDate() currentGame = ${currentGame.bundle}")

        // Only the matching entry is copied with the new time. The others pass through unchanged
        // so that the full list can be written back.
        val updatedGames = gamesData.map {
            if (it.bundle == currentGame.bundle) {
                it.copy(lastPlayedTime = date)
            } else {
                it
            }
        }
        Log.d(TAG, "---> setLastPlayDate() updatedGames: \n${updatedGames.map { "\n${it.bundle} | lastPlayed = ${it.lastPlayedTime} | isHighest = ${it.isHighestReward} | highestDueDate = ${it.onHighestRewardDueDate} | inters = ${it.lastInterstitials?.formatDates()}" }}")
        updateGames(contentResolver, updatedGames)
        Log.d(TAG, "---> setLastPlayDate() finished")
    }

    /**
     * Records an interstitial at value for the current game. It returns true only when this closes
     * a cycle and some other game still has interstitials inside the last cycleDuration seconds.
     * It returns false without writing when there are no games or the bundle is unknown.
     */
    @JvmStatic
    fun setInterstitialDate(currentGameBundle: String, value: Double, cycleDuration: Double, contentResolver: ContentResolver): Boolean {
        val date = value.toLong()
        Log.d(TAG, "----------------------------------------------\n---> setInterstitialDate(currentGameBundle = $currentGameBundle, value = $date, cycleDuration = $cycleDuration)")
        val gamesData = getGames(contentResolver)
        Log.d(TAG, "---> setInterstitialDate() ${gamesData.size} games loaded from db")
        if (gamesData.isEmpty()) {
            return false
        }
        Log.d(TAG, "---> setInterstitialDate() gamesData: \n${gamesData.map { " \n${it.bundle} | lastPlayed = ${it.lastPlayedTime} | isHighest = ${it.isHighestReward} | highestDueDate = ${it.onHighestRewardDueDate} | inters = ${it.lastInterstitials?.formatDates()}" }}")

        val currentGame = gamesData.find { it.bundle == currentGameBundle } ?: return false
        Log.d(TAG, "---> setInterstitialDate() currentGame = ${currentGame.bundle}")

        // A missing list is treated as empty, so the first interstitial gives a one-element list.
        val currentGameInterstitials = (currentGame.lastInterstitials ?: emptyList()).toMutableList()
        currentGameInterstitials.add(date)
        Log.d(TAG, "---> setInterstitialDate() upd: currentGameInterstitials = ${currentGameInterstitials.formatDates()}")

        // The cycle is over once the recorded interstitials span at least cycleDuration seconds.
        val sortedInterstitials = currentGameInterstitials.sorted()
        // The list always holds at least the new date, so first and last exist. With one date the
        // span is 0. Example: stored [1000, 2000], new date 4700 and cycleDuration 3600 give a
        // span of 3700, so the cycle is finished.
        val isCycleFinished = (sortedInterstitials.last() - sortedInterstitials.first()) >= cycleDuration
        Log.d(TAG, "---> setInterstitialDate() isCycleFinished = $isCycleFinished")

        if (isCycleFinished) {
            // This is wall-clock time in seconds, so value and the stored dates are compared
            // against it as epoch seconds.
            val now = System.currentTimeMillis() / 1000
            val updated = gamesData.map { item ->
                val interstitialDates = (if (item.bundle == currentGame.bundle)
                    currentGameInterstitials
                else item.lastInterstitials.orEmpty()).filter { interstitialDate ->
                    val isDatePassed = interstitialDate >= now - cycleDuration.toLong()
                    // Each stored date of every game, including the new one, survives only if it
                    // lies within cycleDuration seconds before now. With now 5000 and
                    // cycleDuration 3600 the cutoff is 1400, so 1000 is dropped while 2000 and
                    // 4700 are kept.
                    Log.d(TAG, "---> setInterstitialDate() filter -> interstitialDate = $interstitialDate, isDatePassed = $isDatePassed")
                    isDatePassed
                }

                Log.d(TAG, "---> setInterstitialDate() map -> interstitialDates = ${interstitialDates.formatDates()}")
                // The current game also gets lastPlayedTime set to the new date, as in the
                // unfinished branch. Other games keep their own time but have their interstitials
                // pruned.
                item.copy(
                    lastPlayedTime = if (item.bundle == currentGame.bundle) date else item.lastPlayedTime,
                    lastInterstitials = interstitialDates
                )
            }
            Log.d(TAG, "---> setInterstitialDate() updatedGames: \n${updated.map { " \n${it.bundle} | lastPlayed = ${it.lastPlayedTime} | isHighest = ${it.isHighestReward} | highestDueDate = ${it.onHighestRewardDueDate} | inters = ${it.lastInterstitials?.formatDates()}" }}")
            // This checks only the pruned lists, so another game counts only if it kept at least
            // one date inside the window.
            val isOtherGameRanInCycle = updated
                .filter { it.bundle != currentGame.bundle }
                .any { !it.lastInterstitials.isNullOrEmpty() }
            Log.d(TAG, "---> setInterstitialDate() isOtherGameRanInCycle = $isOtherGameRanInCycle")
            updateGames(contentResolver, updated)

            Log.d(TAG, "---> setInterstitialDate() updated games after finished cycle, isOtherGameRanInCycle = $isOtherGameRanInCycle")
            return isOtherGameRanInCycle
        } else {
            // In an unfinished cycle no pruning happens. The new date is appended to the current
            // game's list, and only that entry changes.
            val updated = gamesData.map { item ->
                if (item.bundle == currentGame.bundle) {
                    item.copy(
                        lastPlayedTime = date,
                        lastInterstitials = currentGameInterstitials
                    )
                } else {
                    item
                }
            }
            Log.d(TAG, "---> setInterstitialDate() updatedGames: \n${updated.map { "\n${it.bundle} | lastPlayed = ${it.lastPlayedTime} | isHighest = ${it.isHighestReward} | highestDueDate = ${it.onHighestRewardDueDate} | inters = ${it.lastInterstitials?.formatDates()}\n" }}")
            updateGames(contentResolver, updated)
            Log.d(TAG, "---> setInterstitialDate() updated games, isOtherGameRanInCycle = false")
            return false
        }
    }

    /**
     * Picks a game to carry the highest reward and sets its isHighestReward to true and its due
     * date to value. It clears both fields on every other game, writes all games back and returns
     * the chosen bundle. It returns null, with nothing written, when the table is empty or no
     * candidate is left.
     */
    @JvmStatic
    fun setNextGameOnFire(
        currentGameBundle: String,
        value: Double,
        contentResolver: ContentResolver
    ): String? {
        val date = value.toLong()
        Log.d(TAG, "----------------------------------------------\n---> setNextGameOnFire(currentGameBundle = $currentGameBundle, value = $date)")
        val gamesData = getGames(contentResolver)
        Log.d(TAG, "---> setNextGameOnFire() ${gamesData.size} games loaded from db")

        if (gamesData.isEmpty()) {
            return null
        }
        Log.d(TAG, "---> setNextGameOnFire() gamesData: \n${gamesData.map { " \n${it.bundle} | lastPlayed = ${it.lastPlayedTime} | isHighest = ${it.isHighestReward} | highestDueDate = ${it.onHighestRewardDueDate} | inters = ${it.lastInterstitials?.formatDates()}" }}")

        // Never-played games are preferred; among them one is picked at random.
        val filteredCandidates = gamesData
            .filter { game -> !game.isOnFire && game.bundle != currentGameBundle }
            .let { candidates ->
                if (candidates.any { it.lastPlayedTime == null }) {
                    // Candidates exclude the current game and any game reporting isOnFire.
                    // Example: if the candidates have lastPlayedTime null, null and 500, only the
                    // two null ones remain, in random order. If none is null, the whole list is
                    // kept.
                    candidates.filter { it.lastPlayedTime == null }.shuffled()
                } else {
                    candidates
                }
            }
        Log.d(TAG, "---> setNextGameOnFire() filtered games:\n${filteredCandidates.map { " \n${it.bundle} | lastPlayed = ${it.lastPlayedTime} | isHighest = ${it.isHighestReward} | highestDueDate = ${it.onHighestRewardDueDate} | inters = ${it.lastInterstitials?.formatDates()}" }}")

        // Never-played games map to 0, so among an all-null shuffled list the first one is
        // returned, which is what makes the pick random.
        // With no candidate left (only the current game, or the others on fire) nothing changes.
        val nextGameOnFire = filteredCandidates.minByOrNull { it.lastPlayedTime ?: 0L } ?: return null
        val nextGameOnFireBundle = nextGameOnFire.bundle

        Log.d(TAG, "---> setNextGameOnFire() nextGameOnFireBundle: $nextGameOnFireBundle")

        // The reset also applies to the current game, so only entries with the chosen bundle hold
        // isHighestReward after this write.
        val updatedGames = gamesData.map {
            if (it.bundle == nextGameOnFireBundle) {
                it.copy(
                    isHighestReward = true,
                    onHighestRewardDueDate = date
                )
            } else {
                it.copy(
                    isHighestReward = false,
                    onHighestRewardDueDate = null
                )
            }
        }

        Log.d(TAG, "---> setNextGameOnFire() updatedGames: \n${updatedGames.map { " \n${it.bundle} | lastPlayed = ${it.lastPlayedTime} | isHighest = ${it.isHighestReward} | highestDueDate = ${it.onHighestRewardDueDate} | inters = ${it.lastInterstitials?.formatDates()}" }}")
        updateGames(contentResolver, updatedGames)

        Log.d(TAG, "---> setNextGameOnFire() return: ${nextGameOnFireBundle}")
        return nextGameOnFireBundle
    }

    /**
     * Returns the bundle of the first game, in table order, whose isOnFire is true. It returns
     * null when none is or the table is empty, and it reads but never writes.
     */
    @JvmStatic
    fun getCurrentGameOnFire(contentResolver: ContentResolver): String? {
        Log.d(TAG, "---> getCurrentGameOnFire()")
        val gamesData = getGames(contentResolver)
        Log.d(TAG, "----------------------------------------------\n---> getCurrentGameOnFire() gamesData: \n${gamesData.map { " \n${it.bundle} | lastPlayed = ${it.lastPlayedTime} | isHighest = ${it.isHighestReward} | highestDueDate = ${it.onHighestRewardDueDate} | inters = ${it.lastInterstitials?.formatDates()}" }}")
        val onFire = gamesData.find { it.isOnFire }
        Log.d(TAG, "---> getCurrentGameOnFire() onFire = ${onFire?.bundle}")
        return onFire?.bundle
    }

    /**
     * Blocks the calling thread for 100 ms before every query, then builds one GameData per cursor
     * row via GameData.fromCursor. The use block closes the cursor even if a row fails to parse. A
     * null cursor or zero rows give an empty list.
     */
    private fun getGames(resolver: ContentResolver): List<GameData> {
        Thread.sleep(100)
        val gamesCursor = resolver.query(
            Uri.parse(GAMES_TABLE_URL),
            null,
            null,
            null,
            null
        )

        val gamesData = arrayListOf<GameData>()

        gamesCursor.use {
            if (gamesCursor != null && gamesCursor.count > 0) {
                while (gamesCursor.moveToNext()) {
                    gamesData.add(GameData.fromCursor(gamesCursor))
                }
            }
        }

        return gamesData
    }

    /**
     * Strips the PEM header, including its trailing newline, and the footer. The MIME decoder then
     * skips line breaks and other characters outside the Base64 alphabet, and an RSA key is built
     * from the X.509 bytes. Any parse failure gives null.
     */
    fun getPublicKeyFromString(keyString: String): PublicKey? {
        return runCatching {
            val publicKeyPEM = keyString
                .replace("-----BEGIN PUBLIC KEY-----\n", "")
                .replace("-----END PUBLIC KEY-----", "")

            val encoded = Base64.getMimeDecoder().decode(publicKeyPEM)
            val keySpec = X509EncodedKeySpec(encoded)
            val keyFactory = KeyFactory.getInstance("RSA")
            keyFactory.generatePublic(keySpec)
        }.getOrNull()
    }

    /**
     * Only exactly 1 maps to true; null, 0 and any other number give false.
     */
    fun toBoolean(integer: Int?): Boolean {
        return integer == 1
    }

    /**
     * Serializes the list with an explicit List<GameData> type token into the GAMES_JSON column.
     * It then sends one update with an empty selection and no arguments. Every caller here passes
     * the full list read by getGames, not just the edited entry.
     */
    private fun updateGames(resolver: ContentResolver, gamesData: List<GameData>) {
        Log.d(TAG, "---> updateGames()")
        val values = ContentValues()
        values.put("GAMES_JSON", Gson().toJson(
            gamesData,
            object : TypeToken<List<GameData>>() {}.type
        ))

        resolver.update(
            Uri.parse(GAMES_TABLE_URL),
            values,
            "",
            arrayOf()
        )
    }

    // Dates are stored as epoch seconds.
    private fun List<Long>.formatDates(): String {
        // A new formatter is made on each call. It uses the device's default time zone and prints
        // only hours, minutes and seconds, after each value is scaled from seconds to
        // milliseconds.
        val formatter = SimpleDateFormat("HH:mm:ss", Locale.US)

        return joinToString(separator = ", ", prefix = "[", postfix = "]") { seconds ->
            formatter.format(seconds * 1000)
        }
    }
}
