// Stand-in for the device's AndroidKeyStore provider, which the JVM host (Robolectric) lacks: an
// in-memory KeyStore and AES KeyGenerator under the provider name "AndroidKeyStore", enough for
// MasterKey and EncryptedSharedPreferences (SecurePrefs) to open. Keys live as long as the process.
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class InMemoryAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "In-memory AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Unlike AndroidKeyStore, which keeps the date each entry was made, this stub returns the
         * current time on every call.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * AndroidKeyStore throws on store and rejects a non-null load stream; this stub ignores
         * both.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** Makes an AES key of the spec's size and keeps it under the spec's alias. */
    class AesKeyGenerator : KeyGeneratorSpi() {
        private var alias = ""
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) {
            throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        }

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
            random?.let { this.random = it }
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            // The key is a plain SecretKeySpec whose bytes can be read, and the spec's purposes,
            // block modes and paddings are ignored; AndroidKeyStore instead returns a key whose
            // material stays in the store and enforces those limits on use.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[alias] = key
            return key
        }
    }

    companion object {
        private val keys: MutableMap<String, Key> = ConcurrentHashMap()

        /** Adds the provider once per process. */
        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(InMemoryAndroidKeyStore())
        }
    }
}
