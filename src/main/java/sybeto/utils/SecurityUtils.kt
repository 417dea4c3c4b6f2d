/*
 * Encrypts and decrypts strings with AES in CBC mode, using a 32-byte key built from a passphrase
 * by deriveKeyPad. encrypt makes a random IV and joins it to the ciphertext with "]", and decrypt
 * splits that string to get both back. Both return null on any exception after printing its stack
 * trace.
 */
package sybeto.utils

import android.util.Base64

import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

// Result format: "<base64 IV>]<base64 ciphertext>"
fun encrypt(plaintext: String, pass: String): String? = try {
    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    // The IV is one cipher block long (16 bytes for AES) and is new on every call, so the same
    // plaintext gives a different result each time.
    val iv = ByteArray(cipher.blockSize).also { SecureRandom().nextBytes(it) }
    cipher.init(Cipher.ENCRYPT_MODE, deriveKeyPad(pass), IvParameterSpec(iv))
    "${Base64.encodeToString(iv, Base64.NO_WRAP)}]${
        Base64.encodeToString(
            cipher.doFinal(plaintext.toByteArray()),
            Base64.NO_WRAP
        )
    }"
} catch (e: Exception) {
    e.printStackTrace()
    null
}

@Throws(Throwable::class)
fun decrypt(ciphertext: String, pass: String): String? = try {
    // Base64 output never contains "]", so a well-formed input splits into exactly the IV and the
    // data. Input with fewer than two parts makes the destructuring throw, which ends in null.
    val (ivBase64, dataBase64) = ciphertext.split(Regex("]")).let {
        it.dropLastWhile { parts -> parts.isEmpty() }.toTypedArray()
    }
    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(
        Cipher.DECRYPT_MODE,
        deriveKeyPad(pass),
        IvParameterSpec(Base64.decode(ivBase64, Base64.NO_WRAP))
    )
    // A wrong passphrase usually fails while the padding is removed here, so the call returns
    // null.
    String(cipher.doFinal(Base64.decode(dataBase64, Base64.NO_WRAP)))
} catch (e: Exception) {
    e.printStackTrace()
    null
}

// Zero-pads or truncates the UTF-8 passphrase to a 32-byte AES key
fun deriveKeyPad(pass: String): SecretKey {
    val keyBytes = ByteArray(32).apply {
        fill(0)
        pass.toByteArray().let {
            // For example, the 5-byte pass "hello" fills bytes 0 to 4 and leaves the other 27 as
            // zero.
            System.arraycopy(it, 0, this, 0, minOf(it.size, 32))
        }
    }
    return SecretKeySpec(keyBytes, "AES")
}
