/*
 * Defines a two-way contract between bytes and strings: seal turns plain bytes into a string, and
 * open turns such a string back into bytes. Only open declares the checked key-store, certificate
 * and cipher exceptions.
 */
package uk.co.elvilio.shared

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** Seals plain bytes into a string and opens such a string back into bytes. */
interface SecretBox {
    /**
     * Declares no checked exceptions, so Java callers are not required to catch anything here.
     */
    fun seal(plain: ByteArray): String

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun open(sealed: String): ByteArray
}
