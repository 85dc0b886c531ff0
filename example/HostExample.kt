// Plays the game's part: under Robolectric it registers the stand-in provider, inserts a user and
// three games, then calls every job of ContentProviderHelper and prints what each gives.
// Run it with: mvn -B -q test -Dtest=HostExample
import android.content.ContentValues
import android.net.Uri
import com.dravitia.androidplugin.ContentProviderHelper
import com.dravitia.androidplugin.model.GameData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInProvider
import java.security.KeyPairGenerator
import java.util.Base64
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun play() {
        // Both authorities are served by StandInProvider, and each setupContentProvider call makes
        // its own instance, so user rows and game rows sit in separate in-memory maps.
        Robolectric.setupContentProvider(StandInProvider::class.java, "com.dravitia.cuze.provider")
        Robolectric.setupContentProvider(StandInProvider::class.java, "com.dravitia.cuze.provider.games")
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // Epoch seconds, the unit GameData and every date argument below use.
        val now = System.currentTimeMillis() / 1000
        val gamesUri = Uri.parse("content://com.dravitia.cuze.provider.games/games_table")

        // One user row, which getUserId and getRefCode read back below.
        resolver.insert(ContentProviderHelper.CONTENT_URI, ContentValues().apply {
            put("user_id", "user-42")
            put("ref_code", "REF-7")
        })
        // Seeds puzzle, played two hours ago with an interstitial five minutes ago; racer, played
        // ten minutes ago with one about 67 minutes ago; and chess, never played and with no
        // interstitials.
        for ((bundle, lastPlayed, interstitial) in listOf(
            Triple("com.example.puzzle", now - 7200, now - 300),
            Triple("com.example.racer", now - 600, now - 4000),
            Triple("com.example.chess", null, null)
        )) {
            resolver.insert(gamesUri, ContentValues().apply {
                put("bundle", bundle)
                put("lastPlayedTime", lastPlayed)
                // Every game starts with the flag at 0. Because onHighestRewardDueDate is never
                // put, each also has a null due date, so none is on fire before setNextGameOnFire
                // runs.
                put("isHighestReward", 0)
                // A single date becomes JSON array text such as "[<seconds>]", the form
                // GameData.fromCursor parses with Gson; null stays a null column.
                put("lastInterstitials", interstitial?.let { "[$it]" })
            })
        }

        println("user id: " + ContentProviderHelper.getUserId(resolver))
        println("ref code: " + ContentProviderHelper.getRefCode(resolver))
        println("game on fire: " + ContentProviderHelper.getCurrentGameOnFire(resolver))
        // The due date is one hour ahead, passed as a Double of whole seconds like every date
        // argument of the helper.
        println("setNextGameOnFire: " + ContentProviderHelper.setNextGameOnFire("com.example.racer", (now + 3600).toDouble(), resolver))
        println("game on fire: " + ContentProviderHelper.getCurrentGameOnFire(resolver))
        ContentProviderHelper.setLastPlayDate("com.example.racer", now.toDouble(), resolver)
        // ContentResolver.query may return null, hence the !!; StandInProvider ignores the
        // selection and gives every row.
        val games = resolver.query(gamesUri, null, null, null, null)!!
        while (games.moveToNext()) {
            val game = GameData.fromCursor(games)
            println("after setLastPlayDate(now = $now): ${game.bundle} lastPlayedTime = ${game.lastPlayedTime}")
        }
        // The last two arguments are the date and a 3600-second window, in the same order
        // GamesTest uses.
        println("setInterstitialDate (cycle closed), another game in cycle: " +
            ContentProviderHelper.setInterstitialDate("com.example.racer", now.toDouble(), 3600.0, resolver))

        // A fresh 2048-bit pair is made on each run. The public half is wrapped as PEM with the
        // MIME encoder, which breaks the base64 into 76-character lines.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val publicPem = "-----BEGIN PUBLIC KEY-----\n" +
            Base64.getMimeEncoder().encodeToString(keys.public.encoded) + "\n-----END PUBLIC KEY-----"
        val sealed = ContentProviderHelper.encrypt("hello from the game", publicPem)
        println("encrypt: $sealed")
        // Opening the result with OAEPPadding on the private key shows that encrypt gives base64
        // of an OAEP ciphertext under the public key.
        val opened = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(Cipher.DECRYPT_MODE, keys.private) }
            .doFinal(Base64.getDecoder().decode(sealed))
        println("encrypt, opened with the private key: " + String(opened, Charsets.UTF_8))
        // Plays the server: encrypting with the private key under PKCS1 padding gives a payload
        // that only the public key opens, and decrypt is handed that payload.
        val serverPayload = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, keys.private) }
            .doFinal("reward: 100 coins".toByteArray())
        println("decrypt: " + ContentProviderHelper.decrypt(Base64.getEncoder().encodeToString(serverPayload), publicPem))
    }
}
