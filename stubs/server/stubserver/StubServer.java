// Stands in for every server the Shuv app talks to over HTTP, which can't be had: the backend's
// "/api/" behind the nine https://www.*.example hosts (Api), Amazon S3, the cover and MP3 media
// hosts and graph.facebook.com's profile picture (Media). It serves HTTPS on 127.0.0.1:443 (key
// store: system property stub.keystore, default target/stub.p12, password changeit, made by
// stubs/make-cert.sh) and plain HTTP on 127.0.0.1:80, and tells the hosts apart by the Host header;
// stubs/hosts points every host name the app uses at 127.0.0.1. All state is in memory (State):
// a fresh server knows these users (username = phone number / password):
//   15550001111 / shuv1111  Ann Smith  ann@mail.example   blocked 15550004444; two recordings
//   15550002222 / shuv2222  Bob Jones  bob@mail.example   one recording
//   15550003333 / shuv3333  Cara Lee   cara@mail.example
//   15550004444 / shuv4444  Dan Brown  dan@mail.example
// Ann has messages from Bob (text, a missed call with Bob's shuv) and Cara (text, a picture), a
// pending shuv from Bob and an accepted-always one from Cara, and has sent shuvs to Bob (accepted
// once) and Cara (pending); Bob has messages from Ann and Cara. The library holds 60 tones in four
// categories, 18 licensed music tracks in three genres of two artists each, and seven featured
// items. System property stub.log=true prints one line per request.
// Other stand-ins in this package start from ensureStarted() and read the users through state().
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements HttpHandler {
  static final Charset UTF8 = Charset.forName("UTF-8");
  private static final State STATE = new State();
  private static boolean started;
  /** The next API request with this command is refused (503), as a backend under load does; "picture" refuses
   *  the next Facebook picture; tests set it. */
  public static volatile String refuseNext;
  /** The next API request with this command is answered 200 with a page that is not JSON, as a proxy's is; tests set it. */
  public static volatile String garbleNext;
  /** The next API request with this command has its connection closed with no answer; tests set it. */
  public static volatile String dropNext;

  static {
    STATE.seed();
  }

  private StubServer() {
  }

  /** The server's state, for the other stand-ins in this package. */
  public static State state() {
    return STATE;
  }

  public static synchronized void ensureStarted() {
    if (started) return;
    try {
      char[] password = "changeit".toCharArray();
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) {
        keys.load(in, password);
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keys, password);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(kmf.getKeyManagers(), null, null);
      // Sets the JDK's TLS tables up now: under Robolectric, Conscrypt becomes the first security
      // provider later and can't build them.
      ssl.createSSLEngine();
      ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
          Thread t = new Thread(r, "stub-server");
          t.setDaemon(true);
          return t;
        }
      });
      HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
      https.setHttpsConfigurator(new HttpsConfigurator(ssl));
      HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
      for (HttpServer server : new HttpServer[] { https, http }) {
        server.createContext("/", new StubServer());
        server.setExecutor(pool);
        server.start();
      }
      SipServer.start(); StunServer.start();
    } catch (Exception e) {
      throw new IllegalStateException("stub server could not start", e);
    }
    started = true;
  }

  public static void main(String[] args) {
    ensureStarted();
    System.out.println("Stub server listening on https://127.0.0.1:443 and http://127.0.0.1:80");
  }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    try {
      String host = ex.getRequestHeaders().getFirst("Host");
      host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
      String path = ex.getRequestURI().getPath();
      Map<String, String> params = form(ex.getRequestURI().getRawQuery());
      if (Boolean.getBoolean("stub.log")) {
        System.out.println("stub: " + ex.getRequestMethod() + " " + host + ex.getRequestURI());
      }
      if (host.startsWith("www.") && host.endsWith(".example") && path.equals("/api/")) {
        if (ex.getRequestMethod().equals("POST")) {
          params.putAll(form(new String(readAll(ex.getRequestBody()), UTF8)));
        }
        if (params.get("command") != null && params.get("command").equals(refuseNext)) {
          refuseNext = null;
          send(ex, 503, "text/plain", "busy".getBytes(UTF8));
          return;
        }
        if (params.get("command") != null && params.get("command").equals(garbleNext)) {
          garbleNext = null;
          send(ex, 200, "text/html", "<html><body>Gateway error</body></html>".getBytes(UTF8));
          return;
        }
        if (params.get("command") != null && params.get("command").equals(dropNext)) {
          dropNext = null;
          ex.close();
          return;
        }
        String body = Api.handle(STATE, params);
        if (Boolean.getBoolean("stub.log")) {
          System.out.println("stub:   " + params.get("command") + " -> " + (body.length() > 80 ? body.substring(0, 80) + "..." : body));
        }
        send(ex, 200, "text/plain; charset=UTF-8", body.getBytes(UTF8));
      } else if (host.equals("s3.amazonaws.com") || host.endsWith(".s3.amazonaws.com")) {
        Media.s3(STATE, ex, host, path);
      } else if (host.equals("images.media-host.example")) {
        Media.cover(STATE, ex, path);
      } else if (host.startsWith("music.") && host.endsWith(".example")) {
        Media.music(STATE, ex, path);
      } else if (host.equals("graph.facebook.com") && "picture".equals(refuseNext)) {
        refuseNext = null;
        send(ex, 503, "text/plain", "busy".getBytes(UTF8));
      } else if (host.equals("graph.facebook.com")) {
        Media.facebook(ex, path, params);
      } else {
        send(ex, 404, "text/plain", "not found".getBytes(UTF8));
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
      send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
    } finally {
      ex.close();
    }
  }

  private static Map<String, String> form(String encoded) throws IOException {
    Map<String, String> map = new HashMap<String, String>();
    if (encoded == null || encoded.isEmpty()) return map;
    for (String pair : encoded.split("&")) {
      int eq = pair.indexOf('=');
      String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
      map.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    return map;
  }

  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0;) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    if (type != null) ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    OutputStream out = ex.getResponseBody();
    out.write(body);
    out.close();
  }

  /** A media body, or the part of it that a "Range: bytes=first-last" header asks for. */
  static void sendMedia(HttpExchange ex, String type, byte[] body) throws IOException {
    String range = ex.getRequestHeaders().getFirst("Range");
    ex.getResponseHeaders().set("Accept-Ranges", "bytes");
    if (range == null || !range.matches("bytes=\\d*-\\d*") || range.equals("bytes=-")) {
      send(ex, 200, type, body);
      return;
    }
    String[] ends = range.substring(6).split("-", -1);
    int first = ends[0].isEmpty() ? Math.max(0, body.length - Integer.parseInt(ends[1])) : Integer.parseInt(ends[0]);
    int last = ends[0].isEmpty() || ends[1].isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(ends[1]));
    if (first > last) {
      ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
      send(ex, 416, type, new byte[0]);
      return;
    }
    ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + body.length);
    byte[] part = new byte[last - first + 1];
    System.arraycopy(body, first, part, 0, part.length);
    send(ex, 206, type, part);
  }
}
