// Stand-in for the device's "AndroidKeyStore" JCA provider, which exists only on an Android device.
// Generates ordinary RSA key pairs with the JVM's own generator and keeps them, per alias, in a
// process-wide map, so the app's KeyStore/KeyPairGenerator calls work on a plain JVM or Robolectric.
package com.dradavo.plusauth2.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "RSA keys kept in process memory") {
    init {
        put("KeyStore.$NAME", KeyStoreImpl::class.java.name)
        // Only RSA key pairs are offered here, while the platform's AndroidKeyStore also generates
        // EC key pairs and, through KeyGenerator, secret keys.
        put("KeyPairGenerator.RSA", RsaKeyPairGenerator::class.java.name)
    }

    private class Entry(val pair: KeyPair, val created: Date, val certificate: PublicKeyCertificate)

    companion object {
        const val NAME = "AndroidKeyStore"
        /**
         * Keys live only in this map for the life of the process, whereas the device keystore
         * keeps them across restarts.
         */
        private val entries = ConcurrentHashMap<String, Entry>()

        /**
         * Registers this provider once. Appended (not put first) so that a plain
         * KeyPairGenerator.getInstance("RSA") still gets the JVM's generator; a provider of the same
         * name from another class loader (e.g. another Robolectric sandbox) is replaced.
         */
        @JvmStatic
        @Synchronized
        fun install() {
            val existing = Security.getProvider(NAME)
            if (existing != null) {
                if (existing.javaClass == AndroidKeyStoreProvider::class.java) return
                Security.removeProvider(NAME)
            }
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }

    /** A certificate that carries only the public key of a generated pair. */
    class PublicKeyCertificate(private val key: PublicKey) : Certificate("PublicKey") {
        override fun getPublicKey(): PublicKey = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) {
            if (key != this.key) throw SignatureException("certificate not issued by this key")
        }
        override fun verify(key: PublicKey, sigProvider: String?) = verify(key)
        override fun toString(): String = "PublicKeyCertificate[${key.algorithm}]"
    }

    class RsaKeyPairGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var keySize = 2048
        private var random: SecureRandom? = null

        override fun initialize(keysize: Int, random: SecureRandom?) {
            throw InvalidAlgorithmParameterException("a KeyGenParameterSpec with an alias is required")
        }

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params !is KeyGenParameterSpec) {
                throw InvalidAlgorithmParameterException("KeyGenParameterSpec required, got $params")
            }
            alias = params.keystoreAlias
            if (params.keySize > 0) keySize = params.keySize
            this.random = random
        }

        override fun generateKeyPair(): KeyPair {
            val alias = alias ?: throw IllegalStateException("not initialised")
            // The JVM's own RSA generator: the first registered one that is not this provider.
            val delegateProvider = Security.getProviders("KeyPairGenerator.RSA").first { it.name != NAME }
            val generator = KeyPairGenerator.getInstance("RSA", delegateProvider)
            if (random != null) generator.initialize(keySize, random) else generator.initialize(keySize)
            val pair = generator.generateKeyPair()
            // The stored certificate is of type PublicKey and has no signature, unlike the
            // platform, which gives a generated pair a self-signed X.509 certificate.
            entries[alias] = Entry(pair, Date(), PublicKeyCertificate(pair.public))
            return pair
        }
    }

    class KeyStoreImpl : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) throw IllegalArgumentException("AndroidKeyStore is loaded with null")
        }
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {
            if (param != null) throw IllegalArgumentException("AndroidKeyStore is loaded with null")
        }
        override fun engineStore(stream: OutputStream?, password: CharArray?) {
            throw UnsupportedOperationException("AndroidKeyStore cannot be exported")
        }

        /**
         * Returns an ordinary JVM private key whose encoding can be read; the platform's keys
         * expose no key material.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.pair?.private
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entries[alias]?.let { arrayOf(it.certificate) }
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created?.let { Date(it.time) }
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.certificate == cert }?.key

        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize(): Int = entries.size
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false

        /**
         * Importing a key is refused here, but the platform keystore accepts imported private
         * keys.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            throw KeyStoreException("keys are created only through KeyPairGenerator")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw KeyStoreException("keys are created only through KeyPairGenerator")
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw KeyStoreException("certificate entries are not supported")
        }
    }
}
