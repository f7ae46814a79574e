/*
 * Checks that resource ids written as fixed numbers still reach the right resources. Two
 * CommonResources constants must map back to their entry names, and two raw resources opened by
 * numeric id through android.resource URIs must give readable streams.
 */
package com.torledex.shuv;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import com.obteria.common.base.CommonResources;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The numeric ids that the code names: CommonResources' strings and Container's raw tones. */
@RunWith(ShuvTestRunner.class)
public class CommonResourcesTest {
  @Test
  public void pinnedIdsResolve() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // getResourceEntryName turns an id back into its name, so a constant that no longer matches
    // the generated id fails here.
    assertEquals("common_google_play_services_unknown_issue",
        app.getResources().getResourceEntryName(CommonResources.common_google_play_services_unknown_issue));
    assertEquals("auth_client_using_bad_version_title",
        app.getResources().getResourceEntryName(CommonResources.auth_client_using_bad_version_title));
    // Each tone id goes in the URI path where a resource name would otherwise be.
    for (String tone : new String[] { "2131034112", "2131034115" }) {
      InputStream in = app.getContentResolver().openInputStream(
          Uri.parse("android.resource://com.torledex.shuv/raw/" + tone));
      // A first byte of 'R' shows the id resolved to a raw file with real content.
      assertEquals('R', in.read());
      in.close();
    }
  }
}
