package com.torledex.shuv;

import android.app.Application;

/**
 * Runs AppInitializer when the process creates its Application object.
 */
public class ApplicationListener extends Application {
  @Override
  public void onCreate() {
    AppInitializer.initialize();
  }
}
