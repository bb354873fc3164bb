/*
 * Extends GameActivity so that code calling its public methods from other threads can use device
 * services such as thermal state, memory, insets, editor actions, haptics, volume, links, APK
 * install and the clipboard. Window work is posted to the UI thread with runOnUiThread. Values
 * that arrive through system callbacks are kept in shared state for callers to poll: insets under
 * a lock with a serial number, editor actions in an atomic flag, and thermal status in a volatile
 * field. Many methods catch exceptions and return a sentinel such as -1, NaN, null, false or
 * "fail" instead of throwing.
 */
package com.melrodor.game;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.androidgamesdk.GameActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends GameActivity {
  // Guards insets and insetsSerial.
  private final Object lock = new Object();
  /**
   * Holds left, top, right and bottom of the system bars plus the display cutout, then the IME
   * bottom, all written by onApplyWindowInsets.
   */
  private final int[] insets = new int[5];
  /**
   * Rises by one on each inset dispatch; wrapping on overflow still leaves it unequal to the
   * previous value, so the check in takeInsets keeps working.
   */
  private int insetsSerial;
  // Set by onEditorAction until takeEditorAction reads it.
  private final AtomicBoolean editorAction = new AtomicBoolean();

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    hideSystemBars();
    watchThermalStatus();
  }

  private PowerManager power;
  private PowerManager.OnThermalStatusChangedListener thermalListener;
  /**
   * -1 means unknown, either before watchThermalStatus runs or after it fails; volatile because
   * the listener writes it on the main executor while thermalStatus() may be read from other
   * threads.
   */
  private volatile int thermalStatus = -1;

  @Override
  protected void onDestroy() {
    // The listener stays null if watchThermalStatus returned or threw before registering it, so
    // both fields are checked before removal.
    if (power != null && thermalListener != null) {
      try {
        power.removeThermalStatusListener(thermalListener);
      } catch (final RuntimeException ignored) {
      }
    }
    super.onDestroy();
  }

  private void watchThermalStatus() {
    try {
      power = (PowerManager) getSystemService(POWER_SERVICE);
      if (power == null) {
        return;
      }
      // Seeds the value so callers see a status before the first callback arrives.
      thermalStatus = power.getCurrentThermalStatus();
      thermalListener = status -> thermalStatus = status;
      power.addThermalStatusListener(getMainExecutor(), thermalListener);
    } catch (final RuntimeException ignored) {
      thermalStatus = -1;
    }
  }

  public int thermalStatus() {
    return thermalStatus;
  }

  public float thermalHeadroom(final int forecastSeconds) {
    // getThermalHeadroom needs API 30 (R), so older devices get NaN.
    if (power == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      return Float.NaN;
    }
    try {
      return power.getThermalHeadroom(forecastSeconds);
    } catch (final RuntimeException ignored) {
      return Float.NaN;
    }
  }

  public long totalMemoryMb() {
    try {
      final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
      if (manager == null) {
        return -1;
      }
      final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
      manager.getMemoryInfo(info);
      // Converts bytes to MiB by integer division, for example 6,000,000,000 / 1,048,576 = 5722
      // with the remainder dropped.
      return info.totalMem / (1024 * 1024);
    } catch (final RuntimeException ignored) {
      return -1;
    }
  }

  @Override
  public void onWindowFocusChanged(final boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      // The bars are hidden again on each focus gain, in case they were shown while the window
      // lacked focus.
      hideSystemBars();
    }
  }

  /** Hide the system bars; a swipe shows them transiently. */
  private void hideSystemBars() {
    final WindowInsetsControllerCompat controller =
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    controller.hide(WindowInsetsCompat.Type.systemBars());
  }

  @Override
  public WindowInsetsCompat onApplyWindowInsets(final View view,
                                                final WindowInsetsCompat windowInsets) {
    // Bars and cutout are merged into one rectangle, while the keyboard's height is kept
    // separately in slot 4.
    final Insets systemInsets = windowInsets.getInsets(
        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
    final Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
    // All five values and the serial change under one lock, so takeInsets never returns a mix of
    // old and new values.
    synchronized (lock) {
      insets[0] = systemInsets.left;
      insets[1] = systemInsets.top;
      insets[2] = systemInsets.right;
      insets[3] = systemInsets.bottom;
      insets[4] = imeInsets.bottom;
      insetsSerial += 1;
    }
    return super.onApplyWindowInsets(view, windowInsets);
  }

  // Returns [serial, left, top, right, bottom, ime] if the insets changed since seenSerial,
  // otherwise null.
  public int[] takeInsets(final int seenSerial) {
    synchronized (lock) {
      // For example, a caller first passes 0; after one dispatch it gets [1, l, t, r, b, ime],
      // stores 1, and then gets null until the next dispatch. Each result is a new array, so
      // callers cannot change the shared fields.
      if (insetsSerial == seenSerial) {
        return null;
      }
      return new int[]{
          insetsSerial,
          insets[0], insets[1], insets[2], insets[3], insets[4],
      };
    }
  }

  @Override
  public void onEditorAction(final int actionCode) {
    // Several actions before the next takeEditorAction collapse into a single true.
    editorAction.set(true);
    super.onEditorAction(actionCode);
  }

  /** Trigger a Done editor action on the UI thread. */
  public void demoEditorAction() {
    // Goes through the overriding onEditorAction, so it sets the flag just as a real keyboard
    // action does.
    runOnUiThread(() -> onEditorAction(EditorInfo.IME_ACTION_DONE));
  }

  // Returns whether an editor action happened since the last call, and clears the flag.
  public boolean takeEditorAction() {
    // getAndSet reads and clears in one atomic step, so an action that arrives between the read
    // and the clear is not lost.
    return editorAction.getAndSet(false);
  }

  // Fire-and-forget haptic tick, marshalled to the UI thread.
  public void hapticTick() {
    runOnUiThread(() -> {
      getWindow().getDecorView().performHapticFeedback(
          android.view.HapticFeedbackConstants.LONG_PRESS);
    });
  }

  // Flick the FLAG_KEEP_SCREEN_ON window bit. Caller thread doesn't matter;
  // Window methods are main-thread-only so we marshal through runOnUiThread.
  public void keepScreenOn(final boolean on) {
    runOnUiThread(() -> {
      final android.view.Window window = getWindow();
      if (on) {
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
  }

  // Returns the current MUSIC stream volume + max as a `[current, max]` int array,
  // or null if the AudioManager isn't available.
  public int[] mediaVolume() {
    final android.media.AudioManager audio =
        (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
    if (audio == null) return null;
    // For example [7, 15]; current is an index from 0 up to max, and max depends on the device.
    // Unlike the other getters, this method does not catch exceptions.
    return new int[]{
        audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC),
        audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC),
    };
  }

  /** Open an http(s) URL in a browser; returns whether the activity was started. */
  public boolean openLink(final String url) {
    try {
      final android.net.Uri uri = android.net.Uri.parse(url);
      final String scheme = uri.getScheme();
      // The scheme is compared with exact case, so only lowercase "http" and "https" are accepted.
      if (scheme == null || !(scheme.equals("https") || scheme.equals("http"))) return false;
      final android.content.Intent intent =
          new android.content.Intent(android.content.Intent.ACTION_VIEW, uri);
      intent.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
      intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
      // ActivityNotFoundException is a RuntimeException, so a device with no browser yields false.
      startActivity(intent);
      return true;
    } catch (final RuntimeException e) {
      return false;
    }
  }

  /** Launch the downloaded APK through the system installer, first asking for the
   *  install-unknown-apps permission if it is missing. */
  public String installApk(final String path) {
    try {
      // Returns "ask" after opening the settings screen; the caller must call again once the user
      // has granted the permission.
      if (!getPackageManager().canRequestPackageInstalls()) {
        final android.content.Intent settings = new android.content.Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            android.net.Uri.parse("package:" + getPackageName()));
        startActivity(settings);
        return "ask";
      }
      final java.io.File file = new java.io.File(path);
      // The authority must match a FileProvider the app declares; a path outside that provider's
      // configured paths throws, and the catch below turns that into "fail".
      final android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
          this, "com.melrodor.game.updates", file);
      final android.content.Intent intent =
          new android.content.Intent(android.content.Intent.ACTION_VIEW);
      intent.setDataAndType(uri, "application/vnd.android.package-archive");
      // The read grant lets the installer open the content URI, which it could not read otherwise.
      intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
          | android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(intent);
      return "open";
    } catch (final Exception e) {
      android.util.Log.w("NewGamePlus", "installApk: " + e);
      return "fail";
    }
  }

  /** Put text on Android's system clipboard. */
  public boolean copyText(final String text) {
    try {
      final ClipboardManager clipboard =
          (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      if (clipboard == null) return false;
      // "Front+" is only the clip's label; the text itself is the clip's content.
      clipboard.setPrimaryClip(ClipData.newPlainText("Front+", text));
      return true;
    } catch (final RuntimeException e) {
      return false;
    }
  }

  /** Read the current clip as text, or null if there is none. */
  public String pasteText() {
    try {
      final ClipboardManager clipboard =
          (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      if (clipboard == null || !clipboard.hasPrimaryClip()) return null;
      final ClipData clip = clipboard.getPrimaryClip();
      if (clip == null || clip.getItemCount() == 0) return null;
      // Only the first item is read; coerceToText also turns URI or intent items into text.
      final CharSequence text = clip.getItemAt(0).coerceToText(this);
      return text == null ? null : text.toString();
    } catch (final RuntimeException e) {
      return null;
    }
  }

}
