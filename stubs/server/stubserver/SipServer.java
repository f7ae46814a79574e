// Stands in for Shuv's SIP registrar and proxy (TCP) that ShuvService talks to: REGISTER with digest
// authentication against the stand-in API's users (its 200 carries the price text and the subscription
// state, which is always "none"), then requests and answers relayed between the connections of
// registered users. The voice itself goes straight between the two clients, never through here.
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SipServer {
  static final int PORT = 5060;
  static final String HOST = "sip.service.example";
  static final String REALM = "shuv";
  static final String PRICE = "$2.99";
  private static final Map<String, Peer> registrations = new ConcurrentHashMap<>();
  // Call-ID -> the connections of the side that started it and of the other side
  private static final Map<String, Peer[]> dialogs = new ConcurrentHashMap<>();
  private static final SecureRandom random = new SecureRandom();

  static void start() throws IOException {
    ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
    Thread accept = new Thread(() -> {
      for (;;) {
        try {
          new Peer(server.accept()).start();
        } catch (IOException e) {
          return;
        }
      }
    }, "sip-accept");
    accept.setDaemon(true);
    accept.start();
  }

  static String header(List<String> lines, String name) {
    for (String line : lines) {
      if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
        return line.substring(name.length() + 1).trim();
      }
    }
    return null;
  }

  // "sip:user@host;params" or "<sip:user@host>" -> user
  static String user(String uri) {
    Matcher m = Pattern.compile("sips?:([^@;>]+)@").matcher(uri);
    return m.find() ? m.group(1) : null;
  }

  static String md5(String text) {
    try {
      byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
      return String.format("%032x", new BigInteger(1, d));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static final class Peer extends Thread {
    final Socket socket;
    final Writer out;
    String user;
    String nonce;

    Peer(Socket socket) throws IOException {
      this.socket = socket;
      out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
      setDaemon(true);
    }

    @Override
    public void run() {
      try {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        for (;;) {
          List<String> lines = new ArrayList<>();
          String line;
          while ((line = in.readLine()) != null && !line.isEmpty()) {
            lines.add(line);
          }
          if (line == null) {
            break;
          }
          if (lines.isEmpty()) {
            continue;
          }
          // SIP counts Content-Length in octets, but here it counts chars after UTF-8 decoding,
          // which differ for non-ASCII text; compact header names such as l, i or v are not looked
          // up either.
          String length = header(lines, "Content-Length");
          char[] body = new char[length == null ? 0 : Integer.parseInt(length)];
          for (int n = 0; n < body.length; ) {
            int r = in.read(body, n, body.length - n);
            if (r < 0) {
              throw new IOException("EOF in body");
            }
            n += r;
          }
          handle(lines, new String(body));
        }
      } catch (IOException | RuntimeException e) {
        // the connection is gone; so are its registration and calls
      }
      if (user != null) {
        registrations.remove(user, this);
      }
      dialogs.values().removeIf(d -> d[0] == this || d[1] == this);
      try {
        socket.close();
      } catch (IOException e) {
        // closed already
      }
    }

    synchronized void send(String text) {
      try {
        out.write(text);
        out.flush();
      } catch (IOException e) {
        // the reader thread sees the broken connection
      }
    }

    void send(List<String> lines, String body) {
      send(String.join("\r\n", lines) + "\r\n\r\n" + body);
    }

    void handle(List<String> lines, String body) {
      String[] first = lines.get(0).split(" ");
      String callId = header(lines, "Call-ID");
      if (first[0].startsWith("SIP/")) {
        // an answer goes back to the other side of its call, less the Via this proxy added
        Peer[] dialog = dialogs.get(callId);
        if (dialog != null) {
          if (lines.size() > 1 && lines.get(1).startsWith("Via: SIP/2.0/TCP " + HOST)) {
            lines.remove(1);
          }
          (dialog[0] == this ? dialog[1] : dialog[0]).send(lines, body);
        }
      } else if (first[0].equals("REGISTER")) {
        register(lines);
      } else {
        Peer[] dialog = dialogs.get(callId);
        Peer to;
        if (dialog != null) {
          to = dialog[0] == this ? dialog[1] : dialog[0];
        } else {
          to = registrations.get(String.valueOf(user(first[1])));
          if (to == null) {
            if (!first[0].equals("ACK")) {
              answer(lines, "480 Temporarily Unavailable");
            }
            return;
          }
          dialogs.put(callId, new Peer[] {this, to});
        }
        // the same branch for an INVITE and its CANCEL (and the ACK of its error answer)
        String via = header(lines, "Via");
        Matcher branch = Pattern.compile("branch=([^;,\\s]+)").matcher(via == null ? "" : via);
        // Max-Forwards is passed on as received, where a SIP proxy lowers it by one on each hop.
        lines.add(1, "Via: SIP/2.0/TCP " + HOST + ":" + PORT + ";branch=z9hG4bK"
            + md5(branch.find() ? branch.group(1) : callId).substring(0, 16));
        to.send(lines, body);
      }
    }

    void register(List<String> lines) {
      String auth = header(lines, "Authorization");
      Map<String, String> params = new HashMap<>();
      if (auth != null) {
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(auth);
        while (m.find()) {
          params.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
        }
      }
      if (nonce == null || !nonce.equals(params.get("nonce"))) {
        nonce = new BigInteger(64, random).toString(16);
        answer(lines, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", algorithm=MD5");
        return;
      }
      String name = params.get("username");
      String password = name == null ? null : StubServer.state().password(name);
      String expected = null;
      if (password != null) {
        String ha1 = md5(name + ":" + REALM + ":" + password);
        String ha2 = md5("REGISTER:" + params.get("uri"));
        expected = md5(ha1 + ":" + nonce + ":" + ha2);
      }
      if (expected == null || !expected.equals(params.get("response"))) {
        answer(lines, "403 Forbidden");
        return;
      }
      if (user != null && !user.equals(name)) {
        registrations.remove(user, this);
      }
      user = name;
      // Expires is not read, so a REGISTER with Expires: 0 registers too; a SIP registrar would
      // remove the binding, and here only a closed connection does.
      registrations.put(name, this);
      answer(lines, "200 OK", "Contact: " + header(lines, "Contact"), "Price: " + PRICE, "Subscription: none");
    }

    // an answer made here: the request's Via (the top one with the address it came from as received=, which
    // the client takes for its public address), From, To (with a tag), Call-ID and CSeq, no body
    void answer(List<String> request, String status, String... extra) {
      StringBuilder text = new StringBuilder("SIP/2.0 " + status + "\r\n");
      boolean top = true;
      for (String line : request) {
        String name = line.substring(0, Math.max(line.indexOf(':'), 0));
        if (name.equalsIgnoreCase("Via")) {
          text.append(line).append(top ? ";received=" + socket.getInetAddress().getHostAddress() : "").append("\r\n");
          top = false;
        } else if (name.equalsIgnoreCase("From") || name.equalsIgnoreCase("Call-ID") || name.equalsIgnoreCase("CSeq")) {
          text.append(line).append("\r\n");
        } else if (name.equalsIgnoreCase("To")) {
          text.append(line).append(line.contains(";tag=") ? "" : ";tag=" + md5(header(request, "Call-ID")).substring(0, 8))
              .append("\r\n");
        }
      }
      for (String line : extra) {
        text.append(line).append("\r\n");
      }
      send(text.append("Content-Length: 0\r\n\r\n").toString());
    }
  }
}
