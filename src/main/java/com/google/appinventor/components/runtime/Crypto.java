/*
 * Exposes text hashing, HMAC-SHA256 signing, AES encryption and decryption, Base64 conversion and
 * random strings as blocks on a non-visible component. Input strings become UTF-8 bytes through
 * utf8, which treats null as zero bytes. Digest and HMAC results pass through format using the
 * shared digestFormat field, so changing DigestFormat affects later MD5, SHA1, SHA256 and
 * HmacSHA256 calls. Caught failures go through fail, which raises the form's error event and
 * returns empty text instead of throwing. Encrypt and decrypt both build their cipher with aes,
 * which picks the mode from the IV length.
 */
package com.google.appinventor.components.runtime;

import android.util.Base64;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@DesignerComponent(version = 1,
    description = "加密签名：MD5/SHA1/SHA256 摘要、HMAC-" +
        "SHA256 签名、AES 加解密、Base64 编解码、随机字符串。" +
        "常用于调用接口时的签名、密码摘要、本地数据加密。",
    category = ComponentCategory.STORAGE,
    nonVisible = true,
    helpUrl = "https://www.docs-site.example/reference/components/storage.html#Crypto",
    iconName = "images/crypto.png")
@SimpleObject
public class Crypto extends AndroidNonvisibleComponent {

    /**
     * These are the only two values the DigestFormat setter stores; format compares with exact
     * equals, so the setter stores these constants rather than the caller's text.
     */
    static final String FORMAT_HEX = "hex";
    static final String FORMAT_BASE64 = "base64";

    /**
     * Holds 62 characters, and RandomString draws each position uniformly from them.
     */
    private static final String LETTERS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Never null and always one of the two constants, because the setter normalizes every input.
     */
    private String digestFormat = FORMAT_HEX;

    public Crypto(ComponentContainer container) {
        super(container.$form());
    }

    // ---------------------------------------------------------------------
    // 属性
    // ---------------------------------------------------------------------

    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "摘要与 HMAC 的输出格式：hex（小写十六进制，默认）或 base64。" +
            "需要大写时用文本的「转大写」。")
    public String DigestFormat() {
        return digestFormat;
    }

    @DesignerProperty(defaultValue = FORMAT_HEX, editorType = "choices",
        editorArgs = {FORMAT_HEX, FORMAT_BASE64})
    @SimpleProperty
    public void DigestFormat(String format) {
        // A null format is treated as empty text, and surrounding whitespace is trimmed before the
        // comparison.
        String f = format == null ? "" : format.trim();
        // Only "base64", in any case, selects Base64, so " Base64 " gives base64 while "HEX", ""
        // or "md5" all fall back to hex.
        digestFormat = FORMAT_BASE64.equalsIgnoreCase(f) ? FORMAT_BASE64 : FORMAT_HEX;
    }

    // ---------------------------------------------------------------------
    // 摘要
    // ---------------------------------------------------------------------

    @SimpleFunction(description = "计算文本的 MD5 摘要。")
    public String MD5(String text) {
        // The first argument is the block name used in error reports; the second is the algorithm
        // name passed to MessageDigest.
        return digest("MD5", "MD5", text);
    }

    @SimpleFunction(description = "计算文本的 SHA1 摘要。")
    public String SHA1(String text) {
        // The block name and the algorithm name differ here ("SHA1" against "SHA-1").
        return digest("SHA1", "SHA-1", text);
    }

    @SimpleFunction(description = "计算文本的 SHA256 摘要。")
    public String SHA256(String text) {
        return digest("SHA256", "SHA-256", text);
    }

    @SimpleFunction(description = "用密钥对文本做 HMAC-SHA256 签名，调用各家接口签名最常用。")
    public String HmacSHA256(String text, String key) {
        try {
            byte[] k = utf8(key);
            // utf8 turns a null key into zero bytes, so both null and "" are rejected, and fail
            // shows this message as is.
            if (k.length == 0) throw new IllegalArgumentException("签名密钥不能为空");
            // getInstance / init / doFinal 抛出的异常统一上报（与 digest() 一致）。
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(k, "HmacSHA256"));
            // A null text is signed as empty input.
            return format(mac.doFinal(utf8(text)), digestFormat);
        } catch (Exception e) {
            // Every exception, including the empty-key check above, becomes an error event and an
            // empty result.
            return fail("HmacSHA256", e);
        }
    }

    // ---------------------------------------------------------------------
    // AES
    // ---------------------------------------------------------------------

    @SimpleFunction(description = "AES 加密，返回 Base64 密文。密钥为 16、" +
        "24 或 32 个字符；IV 填 16 个字符时用 CBC 模式，留空时用 ECB 模式。" +
        "填充方式 PKCS5Padding。")
    public String AesEncrypt(String text, String key, String iv) {
        try {
            Cipher cipher = aes(Cipher.ENCRYPT_MODE, key, iv);
            // NO_WRAP keeps the ciphertext on a single line.
            return Base64.encodeToString(cipher.doFinal(utf8(text)), Base64.NO_WRAP);
        } catch (Exception e) {
            return fail("AesEncrypt", e);
        }
    }

    @SimpleFunction(description = "AES 解密 Base64 密文，返回明文。"
        + "密钥与 IV 必须与加密时相同。")
    public String AesDecrypt(String cipherText, String key, String iv) {
        try {
            byte[] data;
            try {
                // A null input decodes as empty text, which the length check below rejects.
                data = Base64.decode(
                    cipherText == null ? "" : cipherText.trim(), Base64.DEFAULT);
            } catch (IllegalArgumentException notBase64) {
                // The library's message is replaced with a readable one, since fail passes
                // IllegalArgumentException messages through verbatim.
                throw new IllegalArgumentException("密文不是有效的 Base64");
            }
            // This check runs before the key and IV are validated, so empty ciphertext is reported
            // ahead of a bad key.
            if (data.length == 0) throw new IllegalArgumentException("密文为空");
            Cipher cipher = aes(Cipher.DECRYPT_MODE, key, iv);
            byte[] plain = cipher.doFinal(data);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (BadPaddingException e) {
            return fail("AesDecrypt",
                new IllegalArgumentException("解密失败：密钥或 IV 不对，或密文已损坏"));
        } catch (Exception e) {
            return fail("AesDecrypt", e);
        }
    }

    // ---------------------------------------------------------------------
    // Base64 / 随机 / 杂项
    // ---------------------------------------------------------------------

    @SimpleFunction(description = "把文本按 UTF-8 编码为 Base64（不换行）。")
    public String Base64Encode(String text) {
        // A null text gives an empty result.
        return Base64.encodeToString(utf8(text), Base64.NO_WRAP);
    }

    @SimpleFunction(description = "把 Base64 解码为文本（UTF-8）。"
        + "不是有效的 Base64 时返回空文本。")
    public String Base64Decode(String base64) {
        try {
            // Unlike AesDecrypt, empty or null input decodes to empty text without raising an
            // error.
            byte[] data = Base64.decode(
                base64 == null ? "" : base64.trim(), Base64.DEFAULT);
            return new String(data, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return fail("Base64Decode",
                new IllegalArgumentException("不是有效的 Base64"));
        }
    }

    @SimpleFunction(description = "生成指定长度（1~1024）的随机字符串，只含大小写字母和数字，"
        + "可用作 AES 密钥、IV 或接口签名要求的随机串。")
    public String RandomString(int length) {
        // Zero, negative and oversized lengths raise the error event and return empty text.
        if (length < 1 || length > 1024) {
            return fail("RandomString",
                new IllegalArgumentException("长度需在 1~1024 之间"));
        }
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------
    // 辅助
    // ---------------------------------------------------------------------

    private String digest(String function, String algorithm, String text) {
        try {
            // An unsupported algorithm throws here, and the exception is reported through fail
            // under the block name.
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            return format(digest.digest(utf8(text)), digestFormat);
        } catch (Exception e) {
            return fail(function, e);
        }
    }

    /**
     * Key and IV lengths are counted in UTF-8 bytes, not characters: 16 ASCII characters pass as
     * 16 bytes, but 16 Chinese characters are 48 bytes and are rejected.
     */
    static Cipher aes(int mode, String key, String iv) throws Exception {
        byte[] k = utf8(key);
        if (k.length != 16 && k.length != 24 && k.length != 32) {
            throw new IllegalArgumentException(
                "AES 密钥必须是 16、24 或 32 个字符（当前 " + k.length + " 字节）");
        }
        byte[] v = utf8(iv);
        // An empty IV, whether null or "", selects ECB with no IV; any other IV must be exactly 16
        // bytes.
        if (v.length == 0) {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(k, "AES"));
            return cipher;
        }
        if (v.length != 16) {
            throw new IllegalArgumentException(
                "IV 必须是 16 个字符或留空（当前 " + v.length + " 字节）");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // CBC mode uses the IV bytes directly, so decryption must be given the same IV text.
        cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(v));
        return cipher;
    }

    /**
     * Any format other than "base64", null included, produces lowercase hex.
     */
    static String format(byte[] bytes, String format) {
        if (FORMAT_BASE64.equals(format)) {
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xF undoes sign extension: for byte 0xAF (-81), the high nibble is 10,
            // giving 'a', and the low nibble is 15, giving 'f', so the pair is "af".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static byte[] utf8(String s) {
        // Mapping null to an empty array lets every block treat null input exactly like "".
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    private String fail(String function, Exception e) {
        // Only IllegalArgumentException messages are shown to the user; any other exception, such
        // as NoSuchAlgorithmException, reports just its class name.
        String message = (e instanceof IllegalArgumentException && e.getMessage() != null)
            ? e.getMessage() : e.getClass().getSimpleName();
        // 通过 ErrorOccurred 事件上报，函数失败时返回空文本。
        form.dispatchErrorOccurredEvent(this, function, 4715, message);
        // Failed blocks always return empty text after the event has been raised.
        return "";
    }
}
