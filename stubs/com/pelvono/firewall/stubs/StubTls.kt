package com.pelvono.firewall.stubs

import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the public certificate authorities that vouch for real DNS and blocklist servers,
 * whose roots a phone trusts from boot. Once per JVM, the JDK's keytool makes a one-day key pair
 * for localhost and 127.0.0.1, and [install] makes the JVM's default trust store hold only that
 * certificate, so the app's OkHttp clients and SSLSocketFactory.getDefault() accept
 * [LocalDnsServer] and nothing else. A client keeps the trust it was built with (the app builds
 * BlocklistSyncManager's once per process), so [StubsPlugin] installs it before every test.
 */
object StubTls {
    private const val PASSWORD = "stub-pass"
    private const val KEYSTORE_PROPERTY = "stubs.tls.keystore"
    private const val TRUST_FILE = "stub-trust.p12"

    private val keyStore: KeyStore by lazy {
        // Kept in a system property so every Robolectric sandbox in the JVM shares one certificate.
        val file = System.getProperty(KEYSTORE_PROPERTY)?.let(::File) ?: generate()
        KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
    }

    /**
     * The servers' side: the key pair, with the first TLS provider. Under Robolectric that is
     * Conscrypt, which the app uses too; the JDK's own provider cannot start once Conscrypt leads
     * the provider list (its EC setup fails on Conscrypt's parameters).
     */
    val serverContext: SSLContext by lazy {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD.toCharArray()) }
        SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    /** Makes the JVM's default trust store hold only the stand-in certificate; runs once. */
    @Synchronized
    fun install() {
        if (System.getProperty("javax.net.ssl.trustStore")?.endsWith(TRUST_FILE) == true) return
        val cert = keyStore.getCertificate(keyStore.aliases().nextElement())
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("localhost", cert) }
        val file = File(File(System.getProperty(KEYSTORE_PROPERTY)).parentFile, TRUST_FILE).apply { deleteOnExit() }
        file.outputStream().use { trust.store(it, PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStore", file.path)
    }

    private fun generate(): File {
        val dir = Files.createTempDirectory("stub-tls").toFile().apply { deleteOnExit() }
        val file = File(dir, "localhost.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-keysize", "256",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "1",
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        val finished = process.waitFor(30, TimeUnit.SECONDS) || process.destroyForcibly().let { false }
        val output = process.inputStream.bufferedReader().readText()
        check(finished && process.exitValue() == 0 && file.isFile) { "keytool failed: $output" }
        file.deleteOnExit()
        System.setProperty(KEYSTORE_PROPERTY, file.path)
        return file
    }
}
