package com.torledex.shuv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Test helper: a SIP user agent that plays the far side of a call through the stand-in's proxy. */
class SipPeer {
  static final String HOST = "sip.service.example";
  final String user;
  final Socket socket;
  final BufferedReader in;
  final Writer out;

  /** Connects and registers with digest authentication; throws unless the registrar answers 200. */
  SipPeer(String user, String password) throws Exception {
    this.user = user;
    // Port 5060 with a 10-s read timeout. next() returns null once the timeout expires.
    socket = new Socket(HOST, 5060);
    socket.setSoTimeout(10000);
    in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    String uri = "sip:" + HOST;
    send("REGISTER " + uri, user, "reg-" + user, 1, "REGISTER", "Contact: <sip:" + user + "@127.0.0.1>\r\n", "");
    // Takes the nonce from the first answer, which is expected to be the challenge.
    String nonce = next().replaceAll("(?s).*nonce=\"([^\"]*)\".*", "$1");
    // response = MD5(HA1:nonce:HA2), with HA1 = MD5(user:shuv:password) and HA2 =
    // MD5(REGISTER:uri), all lowercase hex.
    String response = md5(md5(user + ":shuv:" + password) + ":" + nonce + ":" + md5("REGISTER:" + uri));
    send("REGISTER " + uri, user, "reg-" + user, 2, "REGISTER", "Contact: <sip:" + user + "@127.0.0.1>\r\nAuthorization: Digest username=\""
        + user + "\", realm=\"shuv\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5\r\n", "");
    String answer = next();
    if (!answer.startsWith("SIP/2.0 200")) throw new IllegalStateException(answer);
  }

  static String md5(String text) throws Exception {
    // BigInteger drops leading zeros; %032x puts them back to a full 32 hex digits.
    return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
  }

  private void send(String line, String to, String callId, int cseq, String method, String headers, String body) throws Exception {
    // Content-Length counts chars, not bytes. The two agree only for ASCII bodies.
    out.write(line + " SIP/2.0\r\nVia: SIP/2.0/TCP 127.0.0.1;branch=z9hG4bK" + callId + cseq + "\r\nMax-Forwards: 70\r\nFrom: <sip:" + user
        + "@" + HOST + ">;tag=" + user + "\r\nTo: <sip:" + to + "@" + HOST + ">\r\nCall-ID: " + callId + "\r\nCSeq: " + cseq + " "
        + method + "\r\n" + headers + "Content-Length: " + body.length() + "\r\n\r\n" + body);
    out.flush();
  }

  /** Sends a request (INVITE, ACK, CANCEL, BYE, MESSAGE) to user {@code to}; a CANCEL takes its INVITE's cseq. */
  void request(String method, String to, String callId, int cseq, String headers, String body) throws Exception {
    send(method + " sip:" + to + "@" + HOST, to, callId, cseq, method, headers, body);
  }

  /** Answers a received request, e.g. answer(invite, "200 OK", "", body). */
  void answer(String request, String status, String headers, String body) throws Exception {
    StringBuilder text = new StringBuilder("SIP/2.0 " + status + "\r\n");
    for (String line : request.substring(0, request.indexOf("\r\n\r\n")).split("\r\n")) {
      // Via, From, Call-ID and CSeq are copied unchanged. To gets this user's tag only when it has
      // none.
      if (line.matches("(?i)(Via|From|Call-ID|CSeq):.*")) text.append(line).append("\r\n");
      if (line.matches("(?i)To:.*")) text.append(line).append(line.contains(";tag=") ? "" : ";tag=" + user).append("\r\n");
    }
    out.write(text + headers + "Content-Length: " + body.length() + "\r\n\r\n" + body);
    out.flush();
  }

  /** The next message (header block, blank line, body), or null after 10 s without one. */
  String next() throws Exception {
    StringBuilder text = new StringBuilder();
    int length = 0;
    try {
      // Blank lines before the first header are skipped. The first blank line after a header ends
      // the block.
      for (String line; !(line = in.readLine()).isEmpty() || text.length() == 0; ) {
        if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) length = Integer.parseInt(line.substring(15).trim());
        if (!line.isEmpty()) text.append(line).append("\r\n");
      }
    } catch (SocketTimeoutException e) {
      return null;
    }
    char[] body = new char[length];
    // read may return fewer chars than asked for, so it loops until the body is full.
    for (int n = 0; n < length; ) n += in.read(body, n, length - n);
    return text.append("\r\n").append(body).toString();
  }

  /** The value of a header of a message from {@link #next()}, or null. */
  static String header(String message, String name) {
    for (String line : message.split("\r\n")) {
      // Case-insensitive match on "name:". The first matching line wins.
      if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) return line.substring(name.length() + 1).trim();
    }
    return null;
  }

  void close() throws Exception {
    socket.close();
  }
}
