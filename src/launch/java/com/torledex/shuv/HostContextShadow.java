package com.torledex.shuv;

import android.content.Intent;
import android.os.Build;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's rule for implicit service intents as the platform has it: refused only for apps that
 * target Lollipop or later (Robolectric refuses them for every target).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextShadow extends ShadowContextImpl {
  /**
   * Below Lollipop the check is skipped entirely, so implicit service intents start and bind as
   * they do on older phones.
   */
  @Override
  protected void validateServiceIntent(Intent service) {
    // The app's declared target decides, not the SDK level being emulated; for targets 21 and up
    // Robolectric's own check applies unchanged.
    if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
      super.validateServiceIntent(service);
    }
  }
}
