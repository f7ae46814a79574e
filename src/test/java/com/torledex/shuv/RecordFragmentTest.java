/*
 * Records a shuv through RecordFragment while ShadowAudioRecord is fed a generated 440 Hz tone and
 * ShadowAudioTrack captures playback, then uploads it and checks it through the Shuvs tab. The
 * one-element arrays fed, take and errors let the test reset the microphone between takes, and
 * settle runs the main looper until a condition holds. The order matters: a short take is refused
 * at Done, a redo records six seconds, playback is compared byte for byte with pcmBuffer, a
 * missing title is refused, and only then does the upload run and its file get fetched back.
 */
package com.torledex.shuv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import stubserver.StubServer;

/** Issue 7, job 13: record a shuv from the Shuvs tab, play it back, encode, upload; it shows under Custom and plays. */
@RunWith(ShuvTestRunner.class)
public class RecordFragmentTest {
  /**
   * 88200 bytes per second, the rate the generator uses to turn a byte offset into time: 6 × 88200
   * = 529200 bytes.
   */
  static final int SIX_SECONDS = 6 * 88200;
  /**
   * Even, so the two-byte samples fill it exactly; Done refuses a take this short.
   */
  static final int SHORT_TAKE = 299880; // 3.4 seconds

  /**
   * Up to 1000 rounds of idle plus a 10 ms sleep, about 10 seconds, then the condition is asserted
   * so a timeout fails the test.
   */
  static void settle(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(done.getAsBoolean());
  }

  @After
  public void stop() throws Exception {
    new ShuvServiceTest().stop();
  }

  @Test
  public void recordPlayUploadThenItShowsUnderCustomAndPlays() throws Exception {
    StubServer.ensureStarted();
    ShuvServiceTest.api("command=sign_up&username=15550001313&password=rec1313&firstname=Rec&lastname=Order"
        + "&email=rec1313%40mail.example&phone=15550001313");
    // the host's microphone: a take's length of a 440 Hz tone, then nothing more
    final int[] fed = { 0 }, take = { SHORT_TAKE }, errors = { 1 };
    // fed counts bytes delivered, take is the take's length and errors the reads still to fail; as
    // array cells the lambda can change them and the test can reset them for the redo.
    ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
      public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
        if (errors[0]-- > 0) return AudioRecord.ERROR_INVALID_OPERATION; // the first read fails; the take goes on
        // Once fed reaches take, n is 0 and later reads return 0 bytes; each sample is written low
        // byte first.
        int n = Math.min(len, take[0] - fed[0]);
        for (int i = 0; i < n; i += 2) {
          short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (fed[0] + i) / 88200.0));
          b[off + i] = (byte) s;
          b[off + i + 1] = (byte) (s >> 8);
        }
        fed[0] += n;
        return n;
      }
    });
    // Every buffer written to an AudioTrack is appended, so played holds the whole playback in
    // order.
    ByteArrayOutputStream played = new ByteArrayOutputStream();
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
    ShuvServiceTest.login("15550001313", "rec1313");
    // Cleared so the settle after the tab switch waits for a fresh load, not for results cached by
    // an earlier test.
    UserData.cachedResults = null;
    Container c = ShuvServiceTest.open();
    ShuvServiceTest.await("Registered");
    c.switchTab("Shuvs", null);
    settle(() -> UserData.cachedResults != null);
    UserData shuvs = (UserData) c.getTabFragment("Shuvs");
    settle(() -> !shuvs.loading);

    shuvs.getView().findViewById(R.id.btnRecord).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    RecordFragment rec = (RecordFragment) shuvs.getChildFragmentManager().findFragmentByTag("child");
    rec.centerButton.performClick();
    assertEquals(RecordFragment.RECORDING, rec.state);
    // The length stops at SHORT_TAKE because the source runs dry, so equality shows the whole take
    // was read despite the failed first read.
    settle(() -> rec.recordedLength == SHORT_TAKE);
    rec.centerButton.performClick();
    settle(() -> rec.state == RecordFragment.RECORDED);
    rec.titleEdit.setText("Short");
    // Done with a title on the short take shows the length message; the title is then cleared so
    // the later Done reaches the missing-title check.
    rec.doneButton.performClick();
    assertEquals(c.getString(R.string.record_5secs_required), ShuvServiceTest.message(ShadowDialog.getLatestDialog()));
    rec.titleEdit.setText("");
    // redo: a fresh six-second take
    fed[0] = 0;
    // With fed back at 0 the next reads start the tone again from phase 0, now for six seconds.
    take[0] = SIX_SECONDS;
    rec.redoButton.performClick();
    settle(() -> rec.recordedLength == SIX_SECONDS);
    rec.centerButton.performClick();
    settle(() -> rec.state == RecordFragment.RECORDED);
    // play back: the recording goes to the speaker; stop
    rec.centerButton.performClick();
    // Checked at once after the click: the bytes played equal the first SIX_SECONDS of pcmBuffer,
    // which may be longer than the take.
    assertEquals(RecordFragment.PLAYING, rec.state);
    assertArrayEquals(Arrays.copyOf(rec.pcmBuffer, SIX_SECONDS), played.toByteArray());
    rec.centerButton.performClick();
    assertEquals(RecordFragment.RECORDED, rec.state);

    rec.doneButton.performClick();
    assertEquals(c.getString(R.string.record_missing_title), ShuvServiceTest.message(ShadowDialog.getLatestDialog()));
    rec.titleEdit.setText("Hum 440");
    rec.doneButton.performClick();
    // The upload has finished once RecordFragment is popped off the child back stack.
    settle(() -> shuvs.getChildFragmentManager().getBackStackEntryCount() == 0);
    assertTrue(rec.mp3Data[0] == (byte) 0xFF && (rec.mp3Data[1] & 0xE0) == 0xE0); // an MPEG audio frame
    JSONObject shuv = rec.uploadedShuv;
    assertEquals("Hum 440", shuv.getString("title"));
    // Whole seconds: 529200 / 88200 = 6.
    assertEquals(6, shuv.getInt("duration"));

    // under Custom, first; its stream is the uploaded MP3, and a tap plays it
    shuvs.customRadio.performClick();
    // Laid out by hand so getChildAt(0) has a row view to read.
    shuvs.list.layout(0, 0, 480, 800);
    assertEquals("Hum 440", ((TextView) shuvs.list.getChildAt(0).findViewById(R.id.lblTitle)).getText().toString());
    // The file is fetched over HTTP by m_fn and must equal the first mp3Length bytes of mp3Data.
    String url = "http://music.tones.example/" + shuv.getString("m_fn") + ".mp3";
    byte[] served = EntityUtils.toByteArray(new DefaultHttpClient().execute(new HttpGet(url)).getEntity());
    assertArrayEquals(Arrays.copyOf(rec.mp3Data, rec.mp3Length), served);
    // A 6000 ms MediaInfo lets ShadowMediaPlayer prepare this URL; after the tap and an idle, the
    // tab's player is playing.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(6000, 0));
    shuvs.list.getChildAt(0).findViewById(R.id.ivPlay).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shuvs.player.isPlaying());
  }
}
