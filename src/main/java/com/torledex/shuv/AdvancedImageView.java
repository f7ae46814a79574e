/*
 * Stacks an ImageView over a centered spinner and shows a bitmap for a URL. A bitmap found in the
 * static cache, which all instances share, is shown at once. Otherwise the spinner stays up while
 * showImageDelayed posts a load 500 ms later on the shared handler, or showImageAsync starts a
 * download task right away. Each request first calls clearPending, so a view has at most one
 * pending load.
 */
package com.torledex.shuv;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import android.support.v4.util.LruCache;

public class AdvancedImageView extends FrameLayout {
  /**
   * Built at class load, so it posts to the looper of the thread that first loads this class.
   */
  private static Handler handler = new Handler();
  /**
   * Holds at most 20 bitmaps, counted by entry, and evicts the least recently used one beyond
   * that.
   */
  static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(20);
  static int lastClearTime = 0;

  ImageView imageView;
  ProgressBar progressBar;
  private Runnable pendingLoad;
  AsyncTask<Void, Void, byte[]> loadTask;

  public AdvancedImageView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // lastClearTime stays 0 after a clear until ImageDownloadTask caches the next bitmap and
    // starts the hour from then; views built before that find the cache empty anyway.
    if ((System.currentTimeMillis() / 1000) - lastClearTime > 3600) {
      bitmapCache.evictAll();
      lastClearTime = 0;
    }

    LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

    imageView = new ImageView(context);
    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    imageView.setLayoutParams(layoutParams);
    imageView.setVisibility(GONE);
    addView(imageView);

    progressBar = new ProgressBar(getContext());
    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager windowmanager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    windowmanager.getDefaultDisplay().getMetrics(metrics);
    // 40dp spinner
    int s = (int) (metrics.densityDpi/(float) DisplayMetrics.DENSITY_DEFAULT*40.0f);

    layoutParams = new LayoutParams(s, s);
    layoutParams.gravity = Gravity.CENTER;
    progressBar.setLayoutParams(layoutParams);
    progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
    addView(progressBar);
  }

  /**
   * Puts the view back into its loading state: any pending work is cancelled and the spinner is
   * shown.
   */
  private void clearPending() {
    if (loadTask != null) {
      // Passing true may also interrupt the background thread if the download is already running.
      loadTask.cancel(true);
      loadTask = null;
    }

    if (pendingLoad != null) {
      handler.removeCallbacks(pendingLoad);
      pendingLoad = null;
    }

    // Clears the old bitmap so a reused view does not flash the previous URL's image.
    imageView.setImageBitmap(null);
    imageView.setVisibility(GONE);
    progressBar.setVisibility(VISIBLE);
  }

  public void showImageDelayed(String url) {
    clearPending();

    Bitmap bitmap = bitmapCache.get(url);

    if (bitmap != null) {
      imageView.setImageBitmap(bitmap);
      imageView.setVisibility(VISIBLE);
      progressBar.setVisibility(GONE);
    } else {
      pendingLoad = new LoadImageRunnable(this, url);
      // The load runs 500 ms later unless another request's clearPending removes it first.
      handler.postDelayed(pendingLoad, 500);
    }
  }

  public void showImageAsync(String url) {
    clearPending();

    Bitmap bitmap = bitmapCache.get(url);

    if (bitmap != null) {
      imageView.setImageBitmap(bitmap);
      imageView.setVisibility(VISIBLE);
      progressBar.setVisibility(GONE);
    } else {
      loadTask = new ImageDownloadTask(this, url);
      loadTask.execute();
    }
  }
}
