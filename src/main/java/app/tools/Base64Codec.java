/*
 * Converts between bytes and standard Base64 text through two lookup tables that the static block
 * fills as inverses: ENCODE_TABLE maps a 6-bit value to its character, and DECODE_TABLE maps a
 * character back, with -1 for bytes outside the alphabet. encode turns each 3-byte group into 4
 * characters and pads a short last group with '='; decode reverses this and also accepts unpadded
 * input. The string helpers wrap the two, using the platform default charset for String.getBytes.
 */
package app.tools;

import java.io.UnsupportedEncodingException;

/**
 * <p>BASE64 编码、解码工具</p>
 *
 */
public final class Base64Codec {
  public static final int BYTE_MASK = 0xFF;
  public static final int ENCODE_TABLE_SIZE = 64;
  public static final int BITS_PER_GROUP = 24;
  public static final int BITS_PER_BYTE = 8;
  public static final int SHIFT_16 = 16;
  public static final int NIBBLE_BITS = 4;
  public static final int HIGH_BIT_MASK = -128;
  public static final byte PAD_BYTE = (byte) '=';
  public static byte[] DECODE_TABLE = new byte[BYTE_MASK];
  public static byte[] ENCODE_TABLE = new byte[ENCODE_TABLE_SIZE];

  static {
    for (int i = 0; i < BYTE_MASK; ++i) {
      DECODE_TABLE[i] = -1;
    }
    // Letters and digits get their values from offsets on their ASCII codes: 'a' (97) minus 71
    // gives 26, and '0' (48) plus 4 gives 52.
    for (int i = 'Z'; i >= 'A'; --i) {
      DECODE_TABLE[i] = (byte) (i - 'A');
    }

    for (int i = 'z'; i >= 'a'; --i) {
      DECODE_TABLE[i] = (byte) (i - 71);
    }

    for (int i = '9'; i >= '0'; --i) {
      DECODE_TABLE[i] = (byte) (i + 4);
    }

    DECODE_TABLE['+'] = 62;
    DECODE_TABLE['/'] = 63;

    for (int i = 0; i <= 25; ++i) {
      ENCODE_TABLE[i] = (byte) ('A' + i);
    }

    for (int i = 26, j = 0; i <= 51; ++i, ++j) {
      ENCODE_TABLE[i] = (byte) ('a' + j);
    }

    for (int i = 52, j = 0; i <= 61; ++i, ++j) {
      ENCODE_TABLE[i] = (byte) ('0' + j);
    }

    ENCODE_TABLE[62] = (byte) '+';
    ENCODE_TABLE[63] = (byte) '/';

  }

  /**
   * A null string gives null, and so does an empty one, because decode returns null for empty
   * input.
   */
  public static String decodeToString(String string) {
    if (string == null) {
      return null;
    }

    byte[] decodeBit = decode(string.getBytes());
    return decodeBit == null ? null : new String(decodeBit);
  }

  public static String decodeToString(String string, String charSet) throws UnsupportedEncodingException {
    if (string == null) {
      return null;
    }

    byte[] decodeBit = decode(string.getBytes());
    return decodeBit == null ? null : new String(decodeBit, charSet);
  }

  /**
   * Empty input returns null, but input made only of '=' returns an empty array.
   */
  public static byte[] decode(byte[] base64Data) {
    if (base64Data.length == 0) {
      return null;
    }

    int numberQuadruple = base64Data.length / 4;
    int lastData = base64Data.length;

    // ignore the '=' padding
    while (base64Data[lastData - 1] == '=') {
      if (--lastData == 0) {
        return new byte[0];
      }
    }

    // Every four characters carry three bytes: "TWFu" gives 4 * 3 / 4 = 3 bytes and "TWE=" gives
    // 3 * 3 / 4 = 2.
    byte[] decodedData = new byte[lastData * 3 / 4];

    // The padded last group is still decoded here, because base64Data keeps its '=' characters;
    // the checks then write one, two or three bytes. For "TWFu" the values 19, 22, 5 and 46 give
    // 77, 97 and 110, which spell "Man".
    for (int i = 0; i < numberQuadruple; ++i) {
      int dataIndex = i * 4;
      byte firstPad = base64Data[dataIndex + 2];
      byte secondPad = base64Data[dataIndex + 3];

      byte a = DECODE_TABLE[base64Data[dataIndex]];
      byte b = DECODE_TABLE[base64Data[dataIndex + 1]];
      int x = i * 3;

      if (firstPad != '=' && secondPad != '=') {
        byte c = DECODE_TABLE[base64Data[dataIndex + 2]];
        byte d = DECODE_TABLE[base64Data[dataIndex + 3]];

        // Each output byte joins 6-bit values: all of a with the top two bits of b, then the low
        // four bits of b with the top four of c, then the low two bits of c with all of d.
        decodedData[x] = (byte) ((a << 2 | b >> 4) & 0xFF);
        decodedData[x + 1] = (byte) (((b & 0xf) << 4 | ((c >> 2) & 0xf)) & 0xFF);
        decodedData[x + 2] = (byte) ((c << 6 | d) & 0xFF);
      } else if (firstPad == '=') {
        decodedData[x] = (byte) ((a << 2 | b >> 4) & 0xFF);
      } else if (secondPad == '=') {
        byte c = DECODE_TABLE[base64Data[dataIndex + 2]];
        decodedData[x] = (byte) ((a << 2 | b >> 4) & 0xFF);
        decodedData[x + 1] = (byte) (((b & 0xf) << 4 | ((c >> 2) & 0xf)) & 0xFF);
      }
    }

    // Characters past the last full group come only from unpadded input: "TWE" leaves a tail of 3
    // and yields two bytes, while a tail of 1 carries only six bits and yields none.
    int tail = lastData - numberQuadruple * 4;
    if (tail > 1) {
      int dataIndex = numberQuadruple * 4;
      int x = numberQuadruple * 3;
      byte a = DECODE_TABLE[base64Data[dataIndex]];
      byte b = DECODE_TABLE[base64Data[dataIndex + 1]];
      decodedData[x] = (byte) ((a << 2 | b >> 4) & 0xFF);
      if (tail > 2) {
        byte c = DECODE_TABLE[base64Data[dataIndex + 2]];
        decodedData[x + 1] = (byte) (((b & 0xf) << 4 | ((c >> 2) & 0xf)) & 0xFF);
      }
    }

    return decodedData;
  }

  public static String encodeString(String string) {
    if (string == null) {
      return null;
    }
    byte[] code = encode(string.getBytes());
    return code == null ? null : new String(code);
  }
  public static String encodeText(String text) {
    return encodeString(text);
  }

  /**
   * <p>将二进制数据进行 BASE64 编码</p>
   *
   * @param binaryData 二进制数据
   * @return 经 BASE64 编码之后的数据
   */
  public static byte[] encode(byte[] binaryData) {
    // m is the leftover bit count (0, 8 or 16) and p the number of full 3-byte groups; four input
    // bytes give p = 1 and m = 8, so eight output characters.
    final int b = binaryData.length * BITS_PER_BYTE;
    final int m = b % BITS_PER_GROUP;
    final int p = b / BITS_PER_GROUP;

    byte[] encodedData = (m != 0) ? new byte[(p + 1) * 4] : new byte[p * 4];

    int i;
    for (i = 0; i < p; ++i) {
      final int x = i * 3;
      byte a = binaryData[x];
      byte b1 = binaryData[x + 1];
      byte c = binaryData[x + 2];
      byte i1 = (byte) (b1 & 0x0F);
      byte i2 = (byte) (a & 0x03);
      // Java sign-extends a negative byte on shift, so the XOR clears the extra high bits before
      // the byte cast: for c = (byte) 0xFF, c >> 6 is -1 and the result is 3.
      byte i4 = (byte) ((c & HIGH_BIT_MASK) == 0 ? (c >> 6) : ((c >> 6) ^ 0xFC));
      int y = i * 4;
      int j = a >> 2;
      byte i3 = (byte) ((a & HIGH_BIT_MASK) == 0 ? j : (j ^ 0xC0));
      j = (byte) ((b1 & HIGH_BIT_MASK) == 0 ? b1 >> 4 : (b1 >> 4) ^ 0xF0);
      encodedData[y] = ENCODE_TABLE[i3];
      encodedData[++y] = ENCODE_TABLE[(byte) ((i2 << 4) | j)];
      encodedData[++y] = ENCODE_TABLE[(byte) ((i1 << 2) | i4)];
      encodedData[++y] = ENCODE_TABLE[(byte) (c & 0x3f)];
    }

    // i becomes the index of the first leftover byte and y its output position; with p = 1 these
    // are 3 and 4.
    i = i * 3;
    int y = i * 4 / 3;

    // One leftover byte becomes two characters and two pads: 'M' (77) gives 19 and 16, so the
    // output is "TQ==".
    if (m == 8) {
      byte b1 = binaryData[i];
      byte i1 = (byte) (b1 & 0x03);
      int j = b1 >> 2;
      byte i2 = (byte) ((b1 & HIGH_BIT_MASK) == 0 ? j : (j ^ 0xC0));
      encodedData[y] = ENCODE_TABLE[i2];
      encodedData[++y] = ENCODE_TABLE[(byte) (i1 << 4)];
      encodedData[++y] = PAD_BYTE;
      encodedData[++y] = PAD_BYTE;
    } else if (m == 16) {
      byte b1 = binaryData[i];
      byte b2 = binaryData[i + 1];
      byte i1 = (byte) (b1 & 0x03);
      byte i2 = (byte) (b2 & 0x0F);
      int j = b1 >> 2;
      byte i3 = (byte) ((b1 & HIGH_BIT_MASK) == 0 ? j : (j ^ 0xC0));
      int k = b2 >> 4;
      byte i4 = (byte) ((b2 & HIGH_BIT_MASK) == 0 ? k : (k ^ 0xF0));
      encodedData[y] = ENCODE_TABLE[i3];
      encodedData[++y] = ENCODE_TABLE[(byte) ((i1 << 4) | i4)];
      encodedData[++y] = ENCODE_TABLE[(byte) (i2 << 2)];
      encodedData[++y] = PAD_BYTE;
    }

    return encodedData;
  }

  /**
   * Unlike encode, which returns an empty array for empty input, this returns null for both null
   * and empty input.
   */
  public static String encodeToString(byte[] base64DataBytes) {
    if (base64DataBytes == null || base64DataBytes.length == 0) {
      return null;
    }
    byte[] code = encode(base64DataBytes);
    return new String(code);
  }

  /**
   * 检验一个字节是否可被 BASE64 解码
   *
   * @param octect 要验证的字节
   * @return <code>true</code> 表示可以进行 BASE64 解码
   */
  public static boolean isValidOctet(byte octect) {
    // The '=' test comes first and accepts padding anywhere; a negative byte is rejected before it
    // is used as an index.
    return (octect == PAD_BYTE || (octect >= 0 && DECODE_TABLE[octect] != -1));
  }

  public static boolean isValid(String arrayOctect) {
    return isValid(arrayOctect.getBytes());
  }

  /**
   * 检验一个字节数组是否可被 BASE64 解码
   *
   * @param arrayOctect 要验证的字节数组
   * @return <code>true</code> 表示可以进行 BASE64 解码
   */
  public static boolean isValid(byte[] arrayOctect) {
    // The check goes byte by byte only: it does not test the length or where padding sits, and an
    // empty array counts as valid.
    final int length = arrayOctect.length;
    if (length == 0) {
      return true;
    }
    for (int i = 0; i < length; i++) {
      if (!isValidOctet(arrayOctect[i])) {
        return false;
      }
    }
    return true;
  }
}
