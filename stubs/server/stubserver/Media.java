// Stands in for the storage and media hosts the app reads and writes outside its API: Amazon S3
// (PUT of recordings and pictures into any bucket, virtual-host or path style, with a session
// token from get_upload_creds, answered with the body's MD5 as ETag; HEAD of a bucket for its
// region; GET of stored objects, with images.example reading the picture upload buckets), the
// plain-HTTP cover host images.media-host.example (a JPEG drawn for every c_fn in the library), the
// MP3 hosts music.tones.example, music.app.example and music.ringtones.example (an uploaded
// recording, or silent MPEG-1 Layer III frames as long as the item's duration) and
// graph.facebook.com's profile picture for the sign-in stand-in's access token.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

final class Media {
  private static final String[] IMAGE_BUCKETS = { "images.example", "temp.service.example", "temp.app-backend.example" };

  private Media() {
  }

  /** A JPEG of one light disc on a solid colour. */
  static byte[] picture(int rgb) {
    BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(new Color(rgb));
    g.fillRect(0, 0, 120, 120);
    g.setColor(new Color(rgb).brighter().brighter());
    g.fillOval(30, 30, 60, 60);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ImageIO.write(image, "jpg", out);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return out.toByteArray();
  }

  /** Silent mono MPEG-1 Layer III at 32 kbit/s and 32 kHz: 144-byte frames of 1152 samples. */
  static byte[] mp3(int seconds) {
    int frames = (seconds * 32000 + 1151) / 1152;
    byte[] out = new byte[frames * 144];
    for (int f = 0; f < frames; f++) {
      out[f * 144] = (byte) 0xFF;
      out[f * 144 + 1] = (byte) 0xFB;
      out[f * 144 + 2] = (byte) 0x18;
      out[f * 144 + 3] = (byte) 0xC0;
    }
    return out;
  }

  static void s3(State s, HttpExchange ex, String host, String path) throws IOException {
    String bucketAndKey = host.equals("s3.amazonaws.com") ? path.substring(1)
        : host.substring(0, host.length() - ".s3.amazonaws.com".length()) + path;
    // Every bucket here, even one never written, gets 200 and us-east-1, where S3 gives a missing
    // bucket 404 and each bucket its own region.
    if (ex.getRequestMethod().equals("HEAD")) {
      // the SDK asks for a bucket's region before its first PUT
      ex.getResponseHeaders().set("x-amz-bucket-region", "us-east-1");
      StubServer.send(ex, 200, null, new byte[0]);
      return;
    }
    if (ex.getRequestMethod().equals("PUT")) {
      byte[] body = StubServer.readAll(ex.getRequestBody());
      // Only the session token is checked, against the unexpired ones from get_upload_creds; the
      // request signature that S3 also verifies is ignored.
      String token = ex.getRequestHeaders().getFirst("x-amz-security-token");
      synchronized (s) {
        boolean valid = false;
        for (State.Creds c : s.creds) {
          valid |= c.token.equals(token) && c.expires > State.now();
        }
        if (!valid) {
          StubServer.send(ex, 403, "application/xml", s3Error("InvalidToken", "The provided token is malformed or otherwise invalid."));
          return;
        }
        s.objects.put(bucketAndKey, body);
      }
      StringBuilder etag = new StringBuilder("\"");
      try {
        for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
          etag.append(String.format("%02x", b & 0xFF));
        }
      } catch (java.security.NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      }
      ex.getResponseHeaders().set("ETag", etag.append('"').toString());
      StubServer.send(ex, 200, null, new byte[0]);
      return;
    }
    byte[] object;
    synchronized (s) {
      object = s.objects.get(bucketAndKey);
      String key = bucketAndKey.substring(bucketAndKey.indexOf('/') + 1);
      for (int b = 1; object == null && bucketAndKey.startsWith(IMAGE_BUCKETS[0] + "/") && b < IMAGE_BUCKETS.length; b++) {
        object = s.objects.get(IMAGE_BUCKETS[b] + "/" + key);
      }
    }
    if (object == null) {
      StubServer.send(ex, 404, "application/xml", s3Error("NoSuchKey", "The specified key does not exist."));
    } else {
      StubServer.sendMedia(ex, bucketAndKey.endsWith(".mp3") ? "audio/mpeg" : bucketAndKey.endsWith(".jpg") ? "image/jpeg"
          : "application/octet-stream", object);
    }
  }

  private static byte[] s3Error(String code, String message) {
    return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
        + "</Message></Error>").getBytes(StubServer.UTF8);
  }

  /** A cover for every c_fn the library names, coloured from the name. */
  static void cover(State s, HttpExchange ex, String path) throws IOException {
    String cFn = path.endsWith(".jpg") ? path.substring(1, path.length() - ".jpg".length()) : "";
    boolean known = false;
    synchronized (s) {
      for (State.Item i : s.items) {
        known |= i.cFn.equals(cFn);
      }
    }
    if (!known) {
      StubServer.send(ex, 404, "text/plain", "not found".getBytes(StubServer.UTF8));
      return;
    }
    StubServer.sendMedia(ex, "image/jpeg", picture(Color.HSBtoRGB((cFn.hashCode() & 0xFF) / 255f, 0.6f, 0.7f)));
  }

  /** The MP3 of the library item whose m_fn the path names: its uploaded recording, or silence. */
  static void music(State s, HttpExchange ex, String path) throws IOException {
    String mFn = path.endsWith(".mp3") ? path.substring(1, path.length() - ".mp3".length()) : "";
    byte[] mp3 = null;
    synchronized (s) {
      for (State.Item i : s.items) {
        if (i.mFn.equals(mFn)) {
          mp3 = s.objects.get("music.voicenotes.example/" + mFn + ".mp3");
          if (mp3 == null) mp3 = mp3(i.duration);
        }
      }
    }
    if (mp3 == null) {
      StubServer.send(ex, 404, "text/plain", "not found".getBytes(StubServer.UTF8));
    } else {
      StubServer.sendMedia(ex, "audio/mpeg", mp3);
    }
  }

  /**
   * graph.facebook.com/{me or id}/picture: a square picture for the user of the sign-in stand-in's
   * settings file (system property stub.facebook.user, default stubs/facebook-user.properties),
   * when access_token is that user's token; otherwise Graph's OAuth error.
   */
  static void facebook(HttpExchange ex, String path, Map<String, String> query) throws IOException {
    Properties user = new Properties();
    try (InputStream in = new FileInputStream(System.getProperty("stub.facebook.user", "stubs/facebook-user.properties"))) {
      user.load(in);
    } catch (IOException e) {
      // no signed-in user: every token is refused below
    }
    String token = user.getProperty("access_token");
    boolean me = path.equals("/me/picture") || path.equals("/" + user.getProperty("id") + "/picture");
    if (me && token != null && token.equals(query.get("access_token"))) {
      StubServer.sendMedia(ex, "image/jpeg", picture(0x3B5998));
    } else {
      StubServer.send(ex, 400, "application/json", ("{\"error\":{\"message\":\"Invalid OAuth access token.\","
          + "\"type\":\"OAuthException\",\"code\":190}}").getBytes(StubServer.UTF8));
    }
  }
}
