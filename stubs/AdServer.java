/*
 * Stand-in for the ad server that ads.ReportStream posts to, which can't be reached here. Run as
 * `java stubs/AdServer.java PORT`; the proxy setting -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT points the fixed address at it. It joins and decodes the REQ-0, REQ-1, ...
 * headers and answers in the plain format with the report as one "~" line.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.TreeMap;

public class AdServer {
  public static void main(String[] args) throws Exception {
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
    for (;;) {
      // A plain socket, since a proxied request line holds the absolute URL.
      try (Socket socket = server.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        TreeMap<Integer, String> chunks = new TreeMap<>();
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
          if (line.startsWith("REQ-")) {
            int colon = line.indexOf(':');
            chunks.put(Integer.valueOf(line.substring(4, colon)), line.substring(colon + 1).trim());
          }
        }
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        for (String chunk : chunks.values()) {
          report.write(Base64.getDecoder().decode(chunk));
        }
        System.out.println("report: " + report.toString("UTF-8"));
        // The first byte is the format byte; anything but 1 selects the plain format.
        String body = "\0~" + Base64.getEncoder().encodeToString(report.toByteArray()) + "\n";
        socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n" + body)
            .getBytes("UTF-8"));
      }
    }
  }
}
