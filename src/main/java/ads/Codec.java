package ads;

import java.io.UnsupportedEncodingException;

/**
 * The report protocol's Base64, written here because CLDC has none.
 */
public class Codec {
  private static final String ALPHABET =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  public static String encodeChunk(byte[] buf, int offset, int size) {
    // Capacity is the exact output length: 5 bytes make two groups, 8 characters.
    StringBuffer sb = new StringBuffer((size + 2) / 3 * 4);
    for (int i = 0; i < size; i += 3) {
      // Three bytes give four characters; a short last group is padded with "=".
      int n = Math.min(size - i, 3);
      int bits = 0;
      for (int j = 0; j < 3; j++) {
        // The mask keeps a negative byte from sign-extending over the earlier bytes.
        bits = bits << 8 | (j < n ? buf[offset + i + j] & 0xff : 0);
      }
      for (int j = 0; j < 4; j++) {
        // n bytes fill n + 1 characters, so one byte gives two characters and "==".
        sb.append(j <= n ? ALPHABET.charAt(bits >> (18 - 6 * j) & 63) : '=');
      }
    }
    return sb.toString();
  }

  public static String decodeLine(String line) throws UnsupportedEncodingException {
    byte[] out = new byte[line.length() * 3 / 4];
    int count = 0;
    int bits = 0;
    int held = 0;
    for (int i = 0; i < line.length(); i++) {
      int value = ALPHABET.indexOf(line.charAt(i));
      // The "=" padding ends the data.
      if (value < 0) break;
      bits = bits << 6 | value;
      held += 6;
      if (held >= 8) {
        held -= 8;
        out[count++] = (byte) (bits >> held);
      }
    }
    return new String(out, 0, count, "UTF-8");
  }
}
