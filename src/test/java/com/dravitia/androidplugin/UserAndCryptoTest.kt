/*
 * Checks the user lookups and the RSA helpers of ContentProviderHelper. The lookups run against
 * StandInProvider on the user authority, seeded with two rows by insertUsers. The crypto tests use
 * one 2048-bit key pair made for each test instance, with its public half passed to the helpers as
 * PEM text.
 */
package com.dravitia.androidplugin

import android.content.ContentResolver
import android.content.ContentValues
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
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
class UserAndCryptoTest {
    private lateinit var resolver: ContentResolver
    /**
     * Made once per instance, which JUnit builds anew for each test.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val publicPem = "-----BEGIN PUBLIC KEY-----\n" +
        Base64.getMimeEncoder().encodeToString(keys.public.encoded) + "\n-----END PUBLIC KEY-----"

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(StandInProvider::class.java, "com.dravitia.cuze.provider")
        resolver = RuntimeEnvironment.getApplication().contentResolver
    }

    private fun insertUsers() {
        for ((id, refCode) in listOf("u1" to "r1", "u2" to "r2")) {
            resolver.insert(ContentProviderHelper.CONTENT_URI, ContentValues().apply {
                put("user_id", id)
                put("ref_code", refCode)
            })
        }
    }

    @Test
    fun getUserIdGivesLastRowOrEmpty() {
        assertEquals("", ContentProviderHelper.getUserId(resolver))
        insertUsers()
        // Two rows were inserted, and the later one, u2, is expected; an empty table gives ""
        // rather than null.
        assertEquals("u2", ContentProviderHelper.getUserId(resolver))
    }

    @Test
    fun getRefCodeGivesLastRowOrEmpty() {
        assertEquals("", ContentProviderHelper.getRefCode(resolver))
        insertUsers()
        assertEquals("r2", ContentProviderHelper.getRefCode(resolver))
    }

    @Test
    fun encryptOpensWithThePrivateKey() {
        val sealed = ContentProviderHelper.encrypt("hello", publicPem)
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(Cipher.DECRYPT_MODE, keys.private) }
        // Plain OAEPPadding in Java defaults to SHA-1 with MGF1, so encrypt's output must use
        // those settings to open here.
        assertEquals("hello", String(cipher.doFinal(Base64.getDecoder().decode(sealed)), Charsets.UTF_8))
    }

    @Test
    fun encryptGivesNullForBadKeyOrTooLongText() {
        // Text that is not PEM is expected to give null rather than throw.
        assertNull(ContentProviderHelper.encrypt("hello", "not a key"))
        // A 2048-bit key holds 256 bytes, and OAEP with SHA-1 leaves 256 − 2·20 − 2 = 214 bytes of
        // room, so 300 bytes cannot fit in one block and null is expected.
        assertNull(ContentProviderHelper.encrypt("x".repeat(300), publicPem))
    }

    @Test
    fun decryptOpensServerPayloadOrGivesNull() {
        // Plays the server: the private key encrypts under PKCS1 padding, so decrypt has to open
        // the payload with the public key.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, keys.private) }
        val payload = Base64.getEncoder().encodeToString(cipher.doFinal("reward".toByteArray()))
        assertEquals("reward", ContentProviderHelper.decrypt(payload, publicPem))
        // The space and the ! are not base64 characters, so null is expected here rather than an
        // exception.
        assertNull(ContentProviderHelper.decrypt("not base64!", publicPem))
    }
}
