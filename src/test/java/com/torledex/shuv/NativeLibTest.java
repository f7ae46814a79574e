package com.torledex.shuv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Issue 7: the voice codec's rule that calls rest on (under the sandbox, which loads NativeLib too). */
@RunWith(ShuvTestRunner.class)
public class NativeLibTest {
  @Test
  public void frameSurvivesOutgoingThenIncoming() {
    NativeLib lib = new NativeLib();
    lib.init(new byte[16], new byte[16], new byte[16]);
    short[] in = new short[320];
    short[] out = new short[320];
    byte[] packet = new byte[128];
    double sx = 0, sy = 0, sxy = 0, sxx = 0, syy = 0, err = 0;
    // a few frames so the codec settles; the last one is compared
    for (int f = 0; f < 5; f++) {
      // A 440 Hz sine at 8000 samples per second with amplitude 8000; a 320-sample frame is 40 ms,
      // and f * 320 keeps the phase continuous across frames.
      for (int n = 0; n < 320; n++) in[n] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (f * 320 + n) / 8000.0));
      // Each 320-sample frame encodes to 70 bytes and decodes back to 320 samples.
      assertEquals(70, lib.outgoing(in, packet, false, f));
      assertEquals(320, lib.incoming(packet, out));
    }
    for (int n = 0; n < 320; n++) {
      sx += in[n];
      sy += out[n];
      sxy += in[n] * out[n];
      sxx += in[n] * in[n];
      syy += out[n] * out[n];
      err += (in[n] - out[n]) * (in[n] - out[n]);
    }
    // Pearson correlation of input and output; the RMS error must also stay under a third of the
    // signal's RMS.
    double corr = (320 * sxy - sx * sy) / Math.sqrt((320 * sxx - sx * sx) * (320 * syy - sy * sy));
    assertTrue("correlation " + corr, corr > 0.9);
    assertTrue("rms error " + Math.sqrt(err / 320), Math.sqrt(err / 320) < Math.sqrt(sxx / 320) / 3);
    // muted sends silence
    for (int f = 5; f < 10; f++) {
      lib.outgoing(in, packet, true, f);
      lib.incoming(packet, out);
    }
    // Muted output must stay within 800, a tenth of the tone's amplitude.
    for (short s : out) assertTrue("muted " + s, Math.abs(s) < 800);
    lib.deInit();
  }
}
