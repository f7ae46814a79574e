package com.torledex.shuv;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with httpclient 4.5 and the stand-in server kept out of the sandbox: android-all's old
 * org.apache.http classes would break HTTPS, and the server's state is shared by every test.
 * NativeLib stays out too: a JVM loads its native library into one class loader only.
 */
public class ShuvTestRunner extends RobolectricTestRunner {
  public ShuvTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    // Classes in these packages load from the test's own class loader, so StubServer's statics are
    // the same in every test's sandbox.
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        .doNotAcquirePackage("org.apache.http.")
        .doNotAcquirePackage("stubserver.")
        .doNotAcquireClass("com.torledex.shuv.NativeLib")
        .build();
  }
}
