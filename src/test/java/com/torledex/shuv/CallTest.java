/*
 * Drives the service's call and picture paths end to end against a SIP peer for Dan and a local
 * UDP socket that echoes every packet back and counts 70-byte ones as voice. Each test starts the
 * service, or logs in and opens the screen, then sends commands with cmd, waits for the service's
 * broadcasts with await and reads Dan's SIP traffic through expect. advance moves the service's
 * clock so its timers fire. farSide installs the fake microphone and the echo thread before each
 * test, and close stops the service and frees the peer, the socket and the microphone source after
 * it.
 */
package com.torledex.shuv;

import static com.torledex.shuv.ShuvServiceTest.advance;
import static com.torledex.shuv.ShuvServiceTest.await;
import static com.torledex.shuv.ShuvServiceTest.cmd;
import static com.torledex.shuv.ShuvServiceTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Issue 6 (jobs 8, 9, 10): calls and pictures between the app (Cara) and a far side (Dan: SipPeer
 * through the stand-in, and a UDP socket that echoes the app's pings and voice).
 */
@RunWith(ShuvTestRunner.class)
public class CallTest {
  static final String CARA = "15550003333", DAN = "15550004444";
  SipPeer dan;
  DatagramSocket udp;
  /**
   * The echo thread writes this count and the test thread polls it, so volatile makes each
   * increment visible without locking.
   */
  volatile int voice;
  /** Reads of the microphone that fail before it gives sound. */
  static volatile int micErrors;

  @BeforeClass
  public static void server() {
    StubServer.ensureStarted();
  }

  @Before
  public void farSide() throws Exception {
    // the microphone gives 8000 samples a second
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      // Pending micErrors are spent first, one failed read each and without sleeping. After that
      // each read sleeps size/8 ms, so a 160-sample read takes 20 ms, which paces the microphone
      // at 8000 samples a second.
      public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
        if (micErrors > 0) {
          micErrors--;
          return AudioRecord.ERROR_INVALID_OPERATION;
        }
        try {
          Thread.sleep(size / 8);
        } catch (InterruptedException e) {
          // An interrupted read reports zero samples instead of throwing out of the source.
          return 0;
        }
        return size;
      }
    });
    dan = new SipPeer(DAN, "shuv4444");
    udp = new DatagramSocket();
    new Thread(() -> {
      // One 128-byte buffer is reused for every packet, and each reply is sent from it before the
      // next receive overwrites it.
      byte[] b = new byte[128];
      // The loop ends only when receive or send throws, which happens once close() has closed the
      // socket.
      try {
        for (;;) {
          DatagramPacket p = new DatagramPacket(b, 128);
          udp.receive(p);
          // Packets of any other length are echoed back too, but only 70-byte ones raise the voice
          // count.
          if (p.getLength() == 70) voice++;
          udp.send(new DatagramPacket(b, p.getLength(), p.getSocketAddress()));
        }
      } catch (Exception e) {
        // closed
      }
    }).start();
  }

  @After
  public void close() throws Exception {
    // The service is stopped first, before the peer and the socket it talks to are closed.
    new ShuvServiceTest().stop();
    dan.close();
    udp.close();
    ShadowAudioRecord.clearSource();
  }

  String body(int port) {
    // Only c2 and c3 point at the given local port; c1 holds the broadcast address with port 0.
    return "k=FarSideKeyHint16\r\nc1=255.255.255.255:0\r\nc2=127.0.0.1:" + port + "\r\nc3=127.0.0.1:" + port + "\r\n";
  }

  /** The far side's next SIP message that starts with start. */
  String expect(String start) throws Exception {
    String skipped = "";
    // Messages that don't match are appended to skipped so that the failure lists what did arrive;
    // a null from next() ends the search.
    for (String m; (m = dan.next()) != null; skipped += m) if (m.startsWith(start)) return m;
    throw new AssertionError("no " + start + " but " + skipped);
  }

  /** Cara calls Dan; Dan answers with the far side's media address. Returns the INVITE. */
  String call(int port) throws Exception {
    ShuvServiceTest.start(CARA, "shuv3333");
    for (int n = 0; n < 4; n++) advance(1); // the STUN answer
    cmd("Call", "No", DAN);
    assertEquals(DAN, await("Calling").getStringExtra("Callee"));
    String invite = expect("INVITE");
    // The app's offer must list a loopback address in c1.
    assertTrue(invite.contains("c1=127.0.0.1:"));
    // Ringing comes before 200 OK, and only the 200 carries body(port), which gives the app the
    // far side's media addresses.
    dan.answer(invite, "180 Ringing", "", "");
    dan.answer(invite, "200 OK", "Content-Type: text/plain\r\n", body(port));
    await("AcceptCall");
    return invite;
  }

  @Test
  public void outgoingCallCarriesVoiceAndTextBothWaysAndEnds() throws Exception {
    micErrors = 1; // the call's first read fails; the voice goes on
    String id = SipPeer.header(call(udp.getLocalPort()), "Call-ID");
    await("CallStarted");
    // Polls up to 300 times 10 ms, about 3 seconds, for at least ten echoed voice packets.
    for (int n = 0; n < 300 && voice < 10; n++) Thread.sleep(10);
    assertTrue(voice >= 10);
    advance(1);
    // The default of 25 makes a missing extra fail the check, because it needs fewer than 25.
    assertTrue(await("ConnQuality").getIntExtra("LostPackets", 25) < 25);
    cmd("SendMessage", "Message", "hello", "No", DAN);
    assertTrue(expect("MESSAGE").endsWith("\r\n\r\nhello"));
    dan.request("MESSAGE", CARA, id, 2, "", "hi Cara");
    await("IncomingMessage");
    assertEquals("hi Cara", ShuvService.getInstance().getMessages().get(0).message);
    AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    audio.setSpeakerphoneOn(true); // as Home's speaker button does
    dan.request("BYE", CARA, id, 3, "", "");
    await("CallEnded");
    // Ending the call must turn the speakerphone back off.
    assertFalse(audio.isSpeakerphoneOn());
    // Dan's BYE must be answered with a 200.
    assertTrue(expect("SIP/2.0 ").startsWith("SIP/2.0 200"));
    assertTrue(!ShuvService.isInCall());
  }

  @Test
  public void holdBothWays() throws Exception {
    String id = SipPeer.header(call(udp.getLocalPort()), "Call-ID");
    await("CallStarted");
    dan.request("INFO", CARA, id, 2, "", "hold");
    await("HoldStarted");
    dan.request("INFO", CARA, id, 3, "", "resume");
    await("HoldEnded");
    TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    // A ringing phone call after the resume makes the app put the call on hold itself: it sends
    // INFO hold to Dan and sets localHold.
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
    assertTrue(expect("INFO").endsWith("hold"));
    assertTrue(ShuvService.getInstance().localHold);
  }

  @Test
  public void failedConnectionChecksHangUp() throws Exception {
    // A port whose socket is already closed gets no echo, so the connection checks fail;
    // advance(6) lets them run out before FailedConnChecks and the BYE.
    DatagramSocket dead = new DatagramSocket();
    dead.close();
    call(dead.getLocalPort());
    advance(6);
    await("FailedConnChecks");
    expect("BYE");
  }

  @Test
  public void offlineAndBusyCalleesFail() throws Exception {
    ShuvServiceTest.start(CARA, "shuv3333");
    // No peer answers for this number, so the call fails as not online without an INVITE reaching
    // Dan.
    cmd("Call", "No", "15550002222");
    assertTrue(await("OutgoingCallFailure").getStringExtra("Message").contains("not online"));
    cmd("Call", "No", DAN);
    dan.answer(expect("INVITE"), "486 Busy Here", "", "");
    assertTrue(await("OutgoingCallFailure").getStringExtra("Message").contains("busy"));
  }

  @Test
  public void incomingCallRingsWithTheShuvAndIsAcceptedOnTheScreen() throws Exception {
    ShuvServiceTest.login(CARA, "shuv3333");
    Container c = ShuvServiceTest.open();
    await("Registered");
    // Fields 41 and 12 of the Shuv header are the AssignmentID and ShuvID that the RangTones and
    // SonyStats checks below look up.
    dan.request("INVITE", CARA, "in-1", 1, "Shuv: 41|12|1|Bark Band|Bark|5|c|m\r\n", body(udp.getLocalPort()));
    expect("SIP/2.0 180");
    assertEquals(DAN, await("IncomingCall").getStringExtra("Callee"));
    // Idling the main looper lets the notification and the dialog posted there appear before they
    // are checked.
    shadowOf(Looper.getMainLooper()).idle();
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(shadowOf(nm).getNotification(2));
    assertEquals(1, count("SELECT COUNT(*) FROM RangTones WHERE AssignmentID = ? AND ShuvID = ?", "41", "12"));
    assertTrue(count("SELECT NumPlays FROM SonyStats WHERE ShuvID = ?", "12") > 0);
    // Clicking btn2 accepts the call; pump lets the service act on it before its 200 is expected.
    ShadowDialog.getLatestDialog().findViewById(R.id.btn2).performClick();
    ShuvServiceTest.pump();
    assertTrue(expect("SIP/2.0 ").startsWith("SIP/2.0 200"));
    await("CallStarted");
    cmd("Hangup");
    expect("BYE");
    await("CallEnded");
  }

  @Test
  public void ringingCallCancelledThenRejected() throws Exception {
    ShuvServiceTest.start(CARA, "shuv3333");
    dan.request("INVITE", CARA, "in-2", 1, "", body(udp.getLocalPort()));
    await("IncomingCall");
    dan.request("CANCEL", CARA, "in-2", 1, "", "");
    // A CANCEL must be answered with 487, and the incoming-call notification (id 2) must be gone;
    // a second INVITE is then turned down with 603.
    expect("SIP/2.0 487");
    await("IncomingCallCancelled");
    NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    assertNull(shadowOf(nm).getNotification(2));
    dan.request("INVITE", CARA, "in-3", 1, "", body(udp.getLocalPort()));
    await("IncomingCall");
    cmd("Reject");
    expect("SIP/2.0 603");
  }

  @Test
  public void pictureSentAsVoicelessCall() throws Exception {
    ShuvServiceTest.start(CARA, "shuv3333");
    // With voice disabled the picture goes out as an INVITE that carries an Image header. Dan's
    // 200 OK yields ImageSent with isSuccess 1, then a BYE, and leaves one stored message to Dan
    // that names the picture.
    ShuvService.getInstance().setVoipDisabled(true);
    cmd("VoiplessCall", "No", DAN, "ImageHeader", "Pic0000000000001|tone_1_1|0|2");
    String invite = expect("INVITE");
    assertEquals("Pic0000000000001|tone_1_1|0|2", SipPeer.header(invite, "Image"));
    dan.answer(invite, "200 OK", "", "");
    assertEquals(1, await("ImageSent").getIntExtra("isSuccess", 0));
    expect("BYE");
    assertEquals(1, count("SELECT COUNT(*) FROM Messages WHERE Receiver = ? AND Body LIKE ?", DAN, "%Pic0000000000001%"));
  }

  @Test
  public void pictureReceivedShownOnTheScreenOrTimedOut() throws Exception {
    ShuvServiceTest.login(CARA, "shuv3333");
    Container c = ShuvServiceTest.open();
    await("Registered");
    dan.request("INVITE", CARA, "pic-1", 1, "Image: CaraPic000000001|tone_1_1|0|2\r\n", "");
    expect("SIP/2.0 200");
    await("IncomingImage");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, c.imageDialog.getVisibility());
    c.findViewById(R.id.btnShow).performClick();
    String viewed = "SELECT COUNT(*) FROM Messages WHERE NonMsg = 2 AND Body LIKE ?";
    // Polls up to about 3 seconds until the shown picture is stored as a NonMsg 2 row.
    for (int n = 0; n < 300 && count(viewed, "%CaraPic000000001%") == 0; n++) Thread.sleep(10);
    assertEquals(1, count(viewed, "%CaraPic000000001%"));
    c.findViewById(R.id.btnClose).performClick();
    assertEquals(View.GONE, c.imageDialog.getVisibility());
    dan.request("INVITE", CARA, "pic-2", 1, "Image: CaraPic000000002|tone_1_1|0|2\r\n", "");
    await("IncomingImage");
    // Advancing 31 passes the unanswered picture's timeout: the dialog hides and the picture stays
    // as one unread NonMsg 1 row.
    advance(31);
    await("IncomingImageTimeout");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE, c.imageDialog.getVisibility());
    assertEquals(1, count("SELECT COUNT(*) FROM Messages WHERE NonMsg = 1 AND Read = 0 AND Body LIKE ?", "%CaraPic000000002%"));
  }
}
