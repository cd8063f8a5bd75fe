/*
 * Tests ReportStream against a one-shot HTTP server on loopback. The flush helper opens a server
 * socket on a free port and points the proxy properties at it. A background thread records the
 * request's header lines and answers with the given status and body. The helper then writes a
 * report, flushes it and returns the messages the listener received. Each test checks either what
 * the stream sent or what it decoded from the server's answer.
 */
package ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Vector;
import org.junit.Test;

/**
 * Flushes to a loopback server that the proxy setting points the fixed address at.
 */
public class ReportStreamTest {
  /**
   * A Vector, because the server thread adds to it while the test thread reads it later.
   */
  private final List<String> headers = new Vector<>();

  private List<String> flush(byte[] report, String status, String response) throws IOException {
    // Port 0 lets the system pick a free port, and the backlog of 1 fits the single expected
    // request.
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "" + server.getLocalPort());
    new Thread(() -> {
      try (Socket socket = server.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        // Reading stops at the blank line that ends the headers; the request body is never read.
        for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
          headers.add(line);
        }
        socket.getOutputStream().write(("HTTP/1.1 " + status + "\r\n\r\n" + response).getBytes("UTF-8"));
        // Closed after one reply, so each flush call gets its own server.
        server.close();
      } catch (IOException e) {}
    }).start();
    List<String> messages = new ArrayList<>();
    ReportStream stream = new ReportStream(messages::add);
    stream.write(report);
    stream.flush();
    return messages;
  }

  private static String line(String message) throws IOException {
    // Builds a "~" line in standard Base64, the form ReportStream decodes.
    return "~" + Base64.getEncoder().encodeToString(message.getBytes("UTF-8"));
  }

  @Test
  public void reportGoesOutAsHeadersOfAtMost384Bytes() throws IOException {
    byte[] report = new byte[1000];
    for (int i = 0; i < report.length; i++) {
      report[i] = (byte) (i * 7);
    }
    // A lone "\0" selects the plain format and carries no lines, so no messages come back.
    flush(report, "200 OK", "\0");
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    List<Integer> sizes = new ArrayList<>();
    for (String header : headers) {
      // Matches REQ-0, REQ-1, ... in order; substring(7) skips "REQ-n: " for a single-digit n.
      // 1000 bytes split as 384 + 384 + 232.
      if (header.startsWith("REQ-" + sizes.size() + ": ")) {
        byte[] chunk = Base64.getDecoder().decode(header.substring(7));
        sizes.add(chunk.length);
        sent.write(chunk);
      }
    }
    assertEquals(Arrays.asList(384, 384, 232), sizes);
    assertArrayEquals(report, sent.toByteArray());
  }

  @Test
  public void plainResponseDeliversTrimmedTildeLines() throws IOException {
    String body = "\0" + line("hello") + "\nno tilde\n  " + line("wörld") + " \r\n";
    assertEquals(Arrays.asList("hello", "wörld"), flush(new byte[1], "200 OK", body));
  }

  @Test
  public void framedResponseDeliversRecordsFromByte3ToByte0() throws IOException {
    // Bytes before the first "\3" are dropped along with the lines they hold.
    String body = "\1abc" + line("dropped") + "\n\3" + line("first") + "\0\3" + line("second") + "\0";
    assertEquals(Arrays.asList("first", "second"), flush(new byte[1], "200 OK", body));
  }

  @Test(expected = IOException.class)
  public void non200AnswerThrows() throws IOException {
    flush(new byte[1], "500 Server Error", "");
  }
}
