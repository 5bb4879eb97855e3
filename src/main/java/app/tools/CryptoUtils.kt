/*
 * Encrypts and decrypts strings with two schemes: AES-CBC and RSA with PKCS#1 padding. AES takes
 * its key from the token stored under AppConstants.APP_TOKEN_KEY, or from a token the caller
 * passes in. RSA uses keys that AppHelper supplies as Base64 text. The AES methods split a token
 * into a 16-character key and a 16-character IV, validate both through checkAesParams, and pass
 * ciphertext through Base64Codec. The RSA methods decode the key text with the NO_WRAP Base64
 * helpers, build a key with KeyFactory and run the Cipher; decryption walks the input in 128-byte
 * slices while encryption is one block. Methods wrapped in try return null on any exception;
 * encryptAes has no try, so its exceptions reach the caller.
 */
package app.tools

import android.text.TextUtils
import android.util.Base64
import com.blankj.utilcode.util.SPUtils
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 加密/解密工具类
 * 整合 AES、RSA 加密工具
 */
object CryptoUtils {

    // ==================== AES 加密 ====================

    /**
     * AES 解密（使用默认 AppToken）
     * @param data 加密数据
     * @return 解密后的字符串，null 表示解密失败
     */
    fun decryptAes(data: String?): String? {
        // A null input returns null before the stored token is read.
        if (data == null) return null
        val appToken = SPUtils.getInstance().getString(AppConstants.APP_TOKEN_KEY)
        // A token shorter than 32 characters cannot supply both a 16-character key and a
        // 16-character IV, so decryption returns null; characters past the 32nd are ignored.
        if (appToken.length < 32) return null

        return try {
            // Example: a 40-character token gives key = characters 0 to 15 and IV = characters 16
            // to 31; the last 8 characters are unused.
            val key = appToken.substring(0, 16)
            val iv = appToken.substring(16, 32)
            // checkAesParams returns true when a value is invalid, so true here means returning
            // null.
            if (checkAesParams(data, key, iv)) return null

            // Ciphertext arrives as Base64 text; its UTF-8 bytes are decoded to raw cipher bytes
            // before decryption.
            val encrypted = Base64Codec.decode(data.toByteArray(Charsets.UTF_8))
            val ivSpec = IvParameterSpec(iv.toByteArray(Charsets.UTF_8))
            // The key string's UTF-8 bytes become the AES key; 16 ASCII characters give 16 bytes,
            // which is AES-128.
            val keySpec = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
            // doFinal strips the PKCS5 padding; a wrong key or IV usually fails here with a
            // padding error, which the catch handles.
            String(cipher.doFinal(encrypted), StandardCharsets.UTF_8)
        } catch (e: Exception) {
            // Any decoding, key or padding error is printed and becomes null.
            println(e)
            null
        }
    }

    /**
     * AES 解密（使用指定密钥）
     * @param data 加密数据
     * @param appToken 用于解密的密钥
     * @return 解密后的字符串，null 表示解密失败
     */
    fun decryptAesWithKey(data: String?, appToken: String?): String? {
        // Works like decryptAes, but the token comes from the caller instead of SPUtils, so data
        // can be decrypted with a token other than the stored one.
        if (data == null || appToken == null || appToken.length < 32) return null

        return try {
            val key = appToken.substring(0, 16)
            val iv = appToken.substring(16, 32)
            if (checkAesParams(data, key, iv)) return null

            val encrypted = Base64Codec.decode(data.toByteArray(Charsets.UTF_8))
            val ivSpec = IvParameterSpec(iv.toByteArray(Charsets.UTF_8))
            val keySpec = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
            String(cipher.doFinal(encrypted), StandardCharsets.UTF_8)
        } catch (e: Exception) {
            println(e)
            null
        }
    }

    /**
     * AES 加密
     * @param data 待加密的字符串
     * @return 编码后的加密数据，null 表示加密失败
     */
    fun encryptAes(data: String?): String? {
        if (data == null) return null
        val appToken = SPUtils.getInstance().getString(AppConstants.APP_TOKEN_KEY)
        // Only an empty token returns null here; this method has no try block, so any exception
        // from subSequence or the cipher propagates to the caller.
        if (TextUtils.isEmpty(appToken)) return null

        // Key and IV come from the same token positions as in decryptAes, so decryptAes can read
        // this output back with the same stored token.
        val key = appToken.subSequence(0, 16).toString()
        val iv = appToken.subSequence(16, 32).toString()
        if (checkAesParams(data, key, iv)) return null

        val keySpec = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, IvParameterSpec(iv.toByteArray(Charsets.UTF_8)))
        // Cipher bytes are Base64-encoded through Base64Codec, mirroring the decode step in the
        // decrypt methods.
        return Base64Codec.encodeToString(cipher.doFinal(data.toByteArray(Charsets.UTF_8)))
    }

    /**
     * Base64 解码
     */
    fun decodeBase64(input: String): ByteArray? {
        // NO_WRAP expects input without line breaks; Android's decoder throws
        // IllegalArgumentException on malformed input instead of returning null.
        return Base64.decode(input, Base64.NO_WRAP)
    }

    /**
     * Base64 编码
     */
    fun encodeBase64(input: ByteArray): String {
        // NO_WRAP emits a single line with no line breaks or trailing newline.
        return Base64.encodeToString(input, Base64.NO_WRAP)
    }

    /**
     * 检查 AES 参数
     */
    private fun checkAesParams(src: String?, key: String?, iv: String?): Boolean {
        // The result has an inverted sense: true means invalid. That is the case for a null
        // source, or for a key or IV that is not exactly 16 characters.
        if (src == null) {
            print("src不能为空null")
            return true
        }
        // Length is counted in characters, not bytes.
        if (key == null || key.length != 16) {
            print("Key的长度不是16位")
            return true
        }
        if (iv == null || iv.length != 16) {
            print("iv的长度不是16位")
            return true
        }
        return false
    }

    // ==================== RSA 加密 ====================

    private const val RSA_BLOCK_SIZE = 128
    /**
     * RSA in ECB mode processes one block per doFinal; PKCS1 padding uses at least 11 bytes, so a
     * plaintext block holds at most the key size in bytes minus 11.
     */
    private const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"
    private val CHARSET_UTF8 = StandardCharsets.UTF_8

    /**
     * 使用 RSA 公钥解密
     * @param encryptBase64Data Base64 编码的加密数据
     * @return 解密后的字符串，null 表示解密失败
     */
    fun decryptRsa(encryptBase64Data: String): String? {
        // Decrypts with the key from getPublicKey; any exception on the way, including one caused
        // by a missing key, ends in null.
        return try {
            val data = decodeBase64(encryptBase64Data) ?: return null
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, getPublicKey())

            // Example: 300 input bytes are read as slices at offsets 0, 128 and 256, with lengths
            // 128, 128 and 44; each slice is decrypted on its own and the outputs are appended in
            // order.
            var inputLen = data.size
            var offSet = 0
            var block: ByteArray
            var i = 0
            val out = ByteArrayOutputStream()

            while (inputLen - offSet > 0) {
                // Slices are fixed at 128 bytes, the ciphertext block size of a 1024-bit RSA key;
                // input made with another key size would be split at the wrong boundaries and
                // fail.
                block = if (inputLen - offSet > RSA_BLOCK_SIZE) {
                    // doFinal returns the cipher to its initialized state, so the same instance is
                    // reused for the next slice.
                    cipher.doFinal(data, offSet, RSA_BLOCK_SIZE)
                } else {
                    cipher.doFinal(data, offSet, inputLen - offSet)
                }
                out.write(block, 0, block.size)
                // The next offset is derived from the block counter i, not added to the old
                // offset.
                i++
                offSet = i * RSA_BLOCK_SIZE
            }

            val decryptedData = out.toByteArray()
            out.close()
            // The plaintext is decoded as UTF-8 only after all slices are joined, so a multi-byte
            // character split across two slices still decodes correctly.
            String(decryptedData, CHARSET_UTF8)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 使用 RSA 私钥解密
     * @param encryptBase64Data Base64 编码的加密数据
     * @return 解密后的字符串，null 表示解密失败
     */
    fun decryptRsaWithPrivateKey(encryptBase64Data: String?): String? {
        return try {
            // Null or empty input returns null; this check guarantees the !! below sees a non-null
            // value.
            if (TextUtils.isEmpty(encryptBase64Data)) return null

            val privateKeyStr = AppHelper.getRsaPrivateKey()
            // With no stored private key, no decryption is attempted.
            if (TextUtils.isEmpty(privateKeyStr)) return null

            val data = decodeBase64(encryptBase64Data!!) ?: return null
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // parsePrivateKey returns null for malformed key text, which ends this method with
            // null.
            val privateKey = parsePrivateKey(privateKeyStr) ?: return null
            cipher.init(Cipher.DECRYPT_MODE, privateKey)

            // Uses the same 128-byte slicing as decryptRsa, with a local value instead of
            // RSA_BLOCK_SIZE.
            val blockSize = 128
            var inputLen = data.size
            var offSet = 0
            var block: ByteArray
            var i = 0
            val out = ByteArrayOutputStream()

            while (inputLen - offSet > 0) {
                block = if (inputLen - offSet > blockSize) {
                    cipher.doFinal(data, offSet, blockSize)
                } else {
                    cipher.doFinal(data, offSet, inputLen - offSet)
                }
                out.write(block, 0, block.size)
                i++
                offSet = i * blockSize
            }

            val decryptedData = out.toByteArray()
            out.close()
            String(decryptedData, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 解析 Base64 编码的 PKCS#8 私钥
     */
    private fun parsePrivateKey(key: String): PrivateKey? {
        // Expects Base64 text of a PKCS#8 DER encoding; any failure is printed and yields null.
        return try {
            val decoded = decodeBase64(key)
            val factory = KeyFactory.getInstance("RSA")
            factory.generatePrivate(PKCS8EncodedKeySpec(decoded))
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 读取并解析 RSA 公钥
     */
    private fun getPublicKey(): PublicKey? {
        // Expects Base64 text of an X.509 SubjectPublicKeyInfo encoding; any failure is printed
        // and yields null.
        return try {
            val publicKeyData = decodeBase64(AppHelper.getRsaPublicKey())
            val factory = KeyFactory.getInstance("RSA")
            factory.generatePublic(X509EncodedKeySpec(publicKeyData))
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 使用 RSA 公钥加密存储的 Token
     */
    fun encryptStoredValue(): String? {
        // Encrypts the whole stored token as one RSA block; returns null when either the token or
        // the public key is missing.
        val appToken = SPUtils.getInstance().getString(AppConstants.APP_TOKEN_KEY)

        if (TextUtils.isEmpty(appToken)) return null
        val publicKeyStr = AppHelper.getRsaPublicKey()
        if (TextUtils.isEmpty(publicKeyStr)) return null

        return try {
            val publicKeyData = decodeBase64(publicKeyStr)
            val publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(publicKeyData)) as RSAPublicKey
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            // With PKCS1 padding one block holds at most the key size minus 11 bytes, for example
            // 117 bytes for a 1024-bit key; longer input makes doFinal throw, and the method
            // returns null.
            encodeBase64(cipher.doFinal(appToken.toByteArray(Charsets.UTF_8)))
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * RSA 加密
     * @param data 待加密的字符串
     * @return Base64 编码的加密数据，null 表示加密失败
     */
    fun encryptRsa(data: String?): String? {
        // Null or empty input returns null; the later !! relies on this check.
        if (TextUtils.isEmpty(data)) return null

        val publicKeyStr = AppHelper.getRsaPublicKey()
        if (TextUtils.isEmpty(publicKeyStr)) return null

        return try {
            val publicKeyData = decodeBase64(publicKeyStr)
            val publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(publicKeyData)) as RSAPublicKey
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            // Encrypted as a single block with no slicing, so the same size limit as
            // encryptStoredValue applies; the output is NO_WRAP Base64.
            encodeBase64(cipher.doFinal(data!!.toByteArray(Charsets.UTF_8)))
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
