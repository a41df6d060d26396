package tv.evnono.fiesta.util;

import android.support.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * Hex、MD5 与随机字符串工具
 */
public class HexUtil {
  static byte[] HEX_CHARS = new byte[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
          'b', 'c', 'd', 'e', 'f'};

  /** byte -> hex-string */
  @NonNull
  public static String toHex(@NonNull byte[] bytes) {
    // Each byte becomes two lowercase digits: 0x0A gives "0a", 0xFF gives "ff".
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      int v = b & 0xff;
      if (v < 16) {
        sb.append("0");
      }
      sb.append(Integer.toHexString(v));
    }
    return sb.toString();
  }

  /**
   * Create md5 from input string.
   *
   * @param text to create md5 from.
   * @return md5 string
   */
  @NonNull
  public static String md5(@NonNull String text) {
    byte[] hash;
    try {
      hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("Huh, MD5 should be supported?", e);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("Huh, UTF-8 should be supported?", e);
    }
    // Always 32 hex characters for the 16-byte digest.
    return toHex(hash);
  }

  /** Digest of a secret for sending: the MD5 hex string of its UTF-8 bytes. */
  @NonNull
  public static String hash(@NonNull String text) {
    return md5(text);
  }

  /** string -> hex-string of its UTF-8 bytes */
  @NonNull
  public static String encode(@NonNull String str) {
    try {
      return toHex(str.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("Huh, UTF-8 should be supported?", e);
    }
  }

  /** hex-string -> byte, two hex digits a byte */
  @NonNull
  public static byte[] hexToBytes(@NonNull String hex) {
    // An odd length drops the last char: "abc" gives one byte, 0xAB. Non-hex digits throw
    // NumberFormatException. Values above 0x7F wrap, so "ff" gives -1.
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
    }
    return bytes;
  }

  /** Random string of random length below {@code length}. */
  @NonNull
  public static String randomString(int length) {
    // length must be positive or nextInt throws. The result has 0 to length - 1 chars, each from
    // 32 to 127.
    Random random = new Random();
    StringBuilder sb = new StringBuilder();
    int len = random.nextInt(length);
    for (int i = 0; i < len; i++) {
      sb.append((char) (32 + random.nextInt(96)));
    }
    return sb.toString();
  }

  @NonNull
  public static byte[] intToBytes(@NonNull int len) {
    // Lowercase hex digits as ASCII bytes: 255 gives 'f', 'f', and -1 gives eight 'f'.
    return stringToBytes(String.format("%x", len));
  }

  @NonNull
  public static byte[] stringToBytes(@NonNull String str) {
    ByteBuffer bb = ByteBuffer.allocate(str.length());

    // One byte per char, keeping only its low 8 bits.
    for (int i = 0; i < str.length(); i++)
      bb.put((byte) str.charAt(i));

    return bb.array();
  }
}
