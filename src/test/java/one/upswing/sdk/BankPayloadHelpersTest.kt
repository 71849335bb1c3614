/*
 * Checks ConstantMethods' cryptography helpers against the JDK's own ciphers. AES-GCM output is
 * decrypted directly, and AES-CBC text is built here and handed to decryption. RSA-wrapped text is
 * opened with a private key read from a test resource. The last test ties the helpers together:
 * each session-key payload decrypts with the key and iv stored beside it. The RSA-wrapped copy of
 * that key also unwraps to the same key.
 */
package one.upswing.sdk

import com.google.gson.JsonParser
import com.pritavan.ypp.sdk.Utils.ConstantMethods
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BankPayloadHelpersTest {
    /**
     * The bytes run 0, 7, 14 and so on, with it * 7 truncated to a byte. That makes 32 bytes, an
     * AES-256 key.
     */
    private val keyBytes = ByteArray(32) { (it * 7).toByte() }
    private val key = Base64.getEncoder().encodeToString(keyBytes)
    /**
     * Sixteen bytes, the AES block size that CBC needs for its IV; the same array serves as the
     * GCM IV.
     */
    private val iv = ByteArray(16) { it.toByte() }

    @Test
    fun aesGcmEncryptionDecryptsWithTheSameKeyAndIv() {
        val encrypted = ConstantMethods.aesNewEncrypt("{\"a\":1}", key, iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag. aesNewEncrypt must append the tag to the ciphertext, as the JDK cipher
        // expects, or doFinal throws AEADBadTagException.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(128, iv))
        assertEquals("{\"a\":1}", String(cipher.doFinal(Base64.getDecoder().decode(encrypted))))
    }

    @Test
    fun decryptionReversesAesCbc() {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(iv))
        val encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("token 42".toByteArray()))
        val ivText = Base64.getEncoder().encodeToString(iv)
        // Here the IV goes in as Base64 text, whereas aesNewEncrypt took raw bytes.
        assertEquals("token 42", ConstantMethods().decryption(encrypted, key, ivText))
    }

    /** What the holder of the `publickey` string's private half reads from an RSA-wrapped text. */
    private fun unwrap(wrapped: String): String {
        val privateKey = javaClass.getResourceAsStream("/publickey-private.b64")!!.reader().readText().trim()
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING")
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
            .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))))
        // The MIME decoder accepts line breaks inside the wrapped text, which the basic decoder
        // rejects.
        return String(cipher.doFinal(Base64.getMimeDecoder().decode(wrapped)))
    }

    @Test
    fun rsaWrapUnwrapsWithThePublicKeysPrivateHalf() {
        val wrapped = ConstantMethods().enccripRSAtData("session-key", RuntimeEnvironment.getApplication())
        assertEquals("session-key", unwrap(wrapped))
    }

    @Test
    fun sessionKeyPayloadsDecryptWithTheKeyAndIvBesideThem() {
        val constants = ConstantMethods()
        val app = RuntimeEnvironment.getApplication()
        val wrapped = JsonParser.parseString(constants.getEncrypteData("{\"a\":1}", app)).asJsonObject
        // getEncrypteData's string, parsed above, and encrypteData's object have the same shape:
        // encrypted holds payload, iv and key, and orignal holds key.
        for ((data, text) in listOf(wrapped to "{\"a\":1}", constants.encrypteData("{\"b\":2}", app) to "{\"b\":2}")) {
            val encrypted = data["encrypted"].asJsonObject
            val key = data["orignal"].asJsonObject["key"].asString
            assertEquals(text, constants.decryption(encrypted["payload"].asString, key, encrypted["iv"].asString))
        }
        // The plain key under orignal must equal the RSA unwrap of encrypted.key.
        assertEquals(wrapped["orignal"].asJsonObject["key"].asString, unwrap(wrapped["encrypted"].asJsonObject["key"].asString))
    }
}
