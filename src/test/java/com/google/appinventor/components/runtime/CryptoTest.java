/*
 * Checks the Crypto component's digests, HMAC, AES, Base64 and random strings. Each failure
 * returns an empty string and reports ErrorOccurred instead of throwing.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import testsupport.ScreenTest;
import testsupport.TestScreen;

public class CryptoTest extends ScreenTest {

  /**
   * Reads the newest ErrorOccurred event and checks that it names the failing function, carries
   * code 4715 and contains the given message. The message doubles as the assertion's failure text.
   */
  private void assertError(String function, String message) {
    List<TestScreen.Event> errors = events("ErrorOccurred");
    TestScreen.Event e = errors.get(errors.size() - 1);
    assertEquals(function, e.arg(1));
    assertEquals(4715, e.arg(2));
    assertTrue((String) e.arg(3), ((String) e.arg(3)).contains(message));
  }

  @Test
  public void digestsAndHmac() {
    Crypto crypto = new Crypto(screen);
    // Digests are lowercase hex until DigestFormat changes the encoding.
    assertEquals("900150983cd24fb0d6963f7d28e17f72", crypto.MD5("abc"));
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", crypto.SHA1("abc"));
    assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
        crypto.HmacSHA256("The quick brown fox jumps over the lazy dog", "key"));
    // From here on, results are Base64, so a SHA-256 comes back as 44 characters.
    crypto.DigestFormat("Base64");
    assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", crypto.SHA256("abc"));
    assertEquals("", crypto.HmacSHA256("text", ""));
    assertError("HmacSHA256", "签名密钥不能为空");
  }

  @Test
  public void aesRoundTripsAndRefusesBadKeys() {
    Crypto crypto = new Crypto(screen);
    String key = "0123456789abcdef";
    // A 16-character key with a 16-character IV has to round-trip text containing non-ASCII
    // characters.
    String cbc = crypto.AesEncrypt("你好 AES", key, "fedcba9876543210");
    assertEquals("你好 AES", crypto.AesDecrypt(cbc, key, "fedcba9876543210"));
    // An empty IV on encryption and null on decryption are treated alike and still round-trip.
    String ecb = crypto.AesEncrypt("plain", key, "");
    assertEquals("plain", crypto.AesDecrypt(ecb, key, null));
    assertEquals("", crypto.AesEncrypt("x", "short", ""));
    assertError("AesEncrypt", "AES 密钥必须是 16、24 或 32 个字符（当前 5 字节）");
    // Decrypting with a different valid key fails and is reported.
    assertEquals("", crypto.AesDecrypt(ecb, "fedcba9876543210", ""));
    assertError("AesDecrypt", "解密失败");
    // A three-character IV is neither 16 characters nor empty, so encryption is refused.
    assertEquals("", crypto.AesEncrypt("x", key, "123"));
    assertError("AesEncrypt", "IV 必须是 16 个字符或留空");
  }

  @Test
  public void base64AndRandomStrings() {
    Crypto crypto = new Crypto(screen);
    assertEquals("5L2g5aW9", crypto.Base64Encode("你好"));
    // Surrounding spaces are stripped before decoding. A lone character can't be valid Base64.
    assertEquals("你好", crypto.Base64Decode(" 5L2g5aW9 "));
    assertEquals("", crypto.Base64Decode("A"));
    assertError("Base64Decode", "不是有效的 Base64");
    assertTrue(crypto.RandomString(32).matches("[A-Za-z0-9]{32}"));
    // Zero lies outside the accepted range of 1 to 1024 given in the error text.
    assertEquals("", crypto.RandomString(0));
    assertError("RandomString", "长度需在 1~1024 之间");
  }
}
