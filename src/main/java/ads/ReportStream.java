/*
 * Buffers bytes like a ByteArrayOutputStream and, on flush, posts them to an ad server and passes
 * decoded reply lines to a listener. The buffered bytes are split into chunks, each encoded into a
 * numbered REQ- request header of one POST. The response body is then read byte by byte into
 * lines, and each line starting with '~' is decoded and handed to the listener.
 */
package ads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ReportStream extends ByteArrayOutputStream {
  private static final int CHUNK_SIZE = 384;

  private MessageListener listener;

  public ReportStream(int size) {
    super(size);
  }

  /**
   * Adopts the given array as the buffer; count stays 0 until addCount raises it, so bytes placed
   * in the array are sent only after that.
   */
  public ReportStream(byte[] b) {
    buf = b;
  }

  public ReportStream(MessageListener listener) {
    this.listener = listener;
  }

  public synchronized byte[] getBuffer() {
    return buf;
  }

  /**
   * Callers must keep count within the array length, since flush reads buf up to count.
   */
  public synchronized void addCount(int amount) {
    count += amount;
  }

  public void flush() throws IOException {
    HttpConnection hc = (HttpConnection)
      Connector.open("http://ads.greystripe.com:80");
    hc.setRequestMethod(HttpConnection.POST);
    // Example: count 900 gives headers REQ-0 and REQ-1 of 384 bytes and REQ-2 of 132.
    for (int offset = 0, index = 0; offset < count;) {
      int size = Math.min(count - offset, CHUNK_SIZE);
      hc.setRequestProperty("REQ-" + (index++), Codec.encodeChunk(buf, offset, size));
      offset += size;
    }
    InputStream in = null;
    try {
      // Any status other than HTTP_OK ends the flush with an IOException before the body is read.
      if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
        throw new IOException();
      }
      in = hc.openInputStream();
      StringBuffer sb = new StringBuffer();
      // The first byte picks the mode and is consumed either way; in framed mode the next three
      // bytes are skipped as well.
      boolean framed = (in.read() == 1);
      if (framed) {
        in.read();
        in.read();
        in.read();
      }
      boolean inRecord = false;
      for (;;) {
        int by = in.read();
        // At end of stream, text in sb with no terminator is dropped.
        if (by == -1) break;
        char ch = (char) by;
        boolean line = false;
        if (framed) {
          // In framed mode byte 3 starts a record, dropping any partial text, and byte 0 ends it.
          if (by == 3) {
            sb.setLength(0);
            inRecord = true;
            continue;
          } else if (inRecord && by == 0) {
            line = true;
            inRecord = false;
          }
        }

        // whitespace bitmask: space, CR, FF, LF and tab
        if (!framed && ch == '\n' ||
            inRecord && ch <= ' ' &&
            0L != (((1L << 32L) + (1L << 13L) +
                    (1L << 12L) + (1L << 10L) + (1L << 9L)) >> ch & 1L)) {
          // Plain mode ends a line at '\n'; framed mode also ends one at whitespace inside a
          // record. The ch <= ' ' test keeps the shift distance at 32 or less, because Java uses
          // only the low six bits of a long shift.
          line = true;
        }
        if (!line) {
          sb.append(ch);
          continue;
        }
        // Trimming means blank lines and fragments without a leading '~' are discarded.
        String str = sb.toString().trim();
        sb.setLength(0);
        if (str.length() > 0 && str.charAt(0) == '~') {
          listener.onMessage(Codec.decodeLine(str.substring(1)));
        }
      }
    } finally {
      // Closed however flush ends, so a failed flush leaves no open connection; close failures are
      // swallowed so they never hide the flush's own result or error.
      try {
        if (in != null) in.close();
      } catch (IOException e) {}
      try {
        hc.close();
      } catch (IOException e) {}
    }
  }
}
