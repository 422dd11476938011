package com.velmetix.intercom.core

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Pinned trust for office branches: connections to the office host validate
 * against a single private CA, and [accepts] additionally requires the
 * certificate to name the office host.
 *
 * Without an [OfficeTrust], platform roots are used for everything.
 */
class OfficeTrust(val ca: X509Certificate, val officeHost: String) {

    fun accepts(host: String?, leaf: X509Certificate?): Boolean {
        if (host == null || leaf == null) return false
        if (!host.equals(officeHost, ignoreCase = true)) return false
        return try {
            leaf.checkValidity()
            // the leaf must be issued directly by the CA
            if (leaf.issuerX500Principal != ca.subjectX500Principal) false
            else {
                leaf.verify(ca.publicKey)
                namesHost(leaf, host)
            }
        } catch (e: Exception) {
            false
        }
    }

    val trustManager: X509TrustManager by lazy {
        val ks = KeyStore.getInstance(KeyStore.getDefaultType())
        ks.load(null, null)
        ks.setCertificateEntry("office-ca", ca)
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(ks)
        tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    val sslSocketFactory: SSLSocketFactory by lazy {
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(null, arrayOf<TrustManager>(trustManager), null)
        ctx.socketFactory
    }

    companion object {
        /** Load the pinned CA from a stream. */
        fun load(input: InputStream, officeHost: String): OfficeTrust? = try {
            input.use {
                val f = CertificateFactory.getInstance("X.509")
                OfficeTrust(f.generateCertificate(it) as X509Certificate, officeHost)
            }
        } catch (e: Exception) {
            null
        }

        /** From DER bytes. */
        fun parse(der: ByteArray): X509Certificate? = try {
            CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(der))
                as X509Certificate
        } catch (e: Exception) {
            null
        }

        /** SAN dNSName/iPAddress match. */
        fun namesHost(cert: X509Certificate, host: String): Boolean {
            val target = host.lowercase()
            val sans = try { cert.subjectAlternativeNames ?: return false } catch (e: Exception) { return false }
            for (san in sans) {
                val type = san[0]
                val value = san[1]
                if (type is Int && value is String) {
                    val v = value.lowercase()
                    if ((type == 7 || type == 2) && v == target) return true // iPAddress(7)/dNSName(2)
                }
            }
            return false
        }
    }
}
