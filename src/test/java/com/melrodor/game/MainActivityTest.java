/*
 * Robolectric tests that launch MainActivity through the package's launcher intent and check what
 * it does with Android services: window bars and flags, thermal state, memory, insets, input,
 * haptics, audio, intents and the clipboard. JUnit builds a new instance for each test, so the
 * field initializers launch a fresh activity every time and no state carries between tests. The
 * @Config line makes ThermalShadow the PowerManager shadow, which the thermal tests rely on.
 */
package com.melrodor.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Insets;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThermalShadow.class)
public class MainActivityTest {
  private final ActivityController<MainActivity> controller = launch();
  private final MainActivity activity = controller.get();

  private static ActivityController<MainActivity> launch() {
    final Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.melrodor.game");
    // Fails early if the manifest's launcher entry stops pointing at MainActivity.
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    // setup() runs create, start, postCreate, resume and visible, so every test starts from a
    // resumed activity.
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  private void assertBarsHidden() {
    final WindowInsetsController bars = activity.getWindow().getInsetsController();
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
        bars.getSystemBarsBehavior());
    // Zero after masking means neither the status bar nor the navigation bar is requested visible.
    assertEquals(0, bars.getRequestedVisibleTypes()
        & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()));
  }

  @Test
  public void launchHidesSystemBarsAndFocusHidesThemAgain() {
    assertBarsHidden();
    activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
    // Bars are shown by hand first, so this only passes if regaining focus hides them again.
    controller.windowFocusChanged(true);
    assertBarsHidden();
  }

  @Test
  public void thermalStatusFollowsListenerUntilDestroy() {
    // The cast holds only because @Config registers ThermalShadow for PowerManager.
    final ThermalShadow power = (ThermalShadow) shadowOf(activity.getSystemService(PowerManager.class));
    power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
    assertEquals(PowerManager.THERMAL_STATUS_SEVERE, activity.thermalStatus());
    controller.destroy();
    // An empty list shows destroy removed the listener MainActivity registered.
    assertTrue(power.getThermalStatusListeners().isEmpty());
  }

  @Test
  public void thermalHeadroomAsksForTheForecast() {
    // ThermalShadow returns forecastSeconds / 100, so an exact 0.1f proves the activity asked for
    // a 10-second forecast.
    assertEquals(0.1f, activity.thermalHeadroom(10), 0f);
  }

  @Test
  public void totalMemoryInWholeMebibytes() {
    final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    info.totalMem = 8_000_000_000L;
    shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
    // 8,000,000,000 / 1,048,576 is about 7629.4, so the expected 7629 means the result is
    // truncated, not rounded.
    assertEquals(7629, activity.totalMemoryMb());
  }

  @Test
  public void insetsArePolledBySerial() {
    // Only the first element, the current serial, is used here.
    final int seen = activity.takeInsets(0)[0];
    activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 20, 3, 40))
        .setInsets(WindowInsets.Type.displayCutout(), Insets.of(10, 0, 0, 0))
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
        .build());
    final int[] insets = activity.takeInsets(seen);
    // The expected array is serial, left, top, right, bottom, IME bottom. The serial rises by one
    // for this one dispatch. Left is the cutout's 10, not the bars' 1. Top 20, right 3 and bottom
    // 40 come from the bars, and the IME's 300 is reported on its own.
    assertArrayEquals(new int[]{seen + 1, 10, 20, 3, 40, 300}, insets);
    // Asking with the newest serial gives null because nothing changed since.
    assertNull(activity.takeInsets(insets[0]));
  }

  @Test
  public void editorActionIsTakenOnce() {
    activity.demoEditorAction();
    assertTrue(activity.takeEditorAction());
    // The first take clears the pending action, so a second take reports nothing.
    assertFalse(activity.takeEditorAction());
  }

  @Test
  public void hapticTickOnDecorView() {
    activity.hapticTick();
    assertEquals(HapticFeedbackConstants.LONG_PRESS,
        shadowOf(activity.getWindow().getDecorView()).lastHapticFeedbackPerformed());
  }

  @Test
  public void keepScreenOnSetsAndClearsFlag() {
    activity.keepScreenOn(true);
    assertTrue(keepsScreenOn());
    activity.keepScreenOn(false);
    assertFalse(keepsScreenOn());
  }

  private boolean keepsScreenOn() {
    return (activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  @Test
  public void mediaVolumeOfMusicStream() {
    final AudioManager audio = activity.getSystemService(AudioManager.class);
    shadowOf(audio).setStreamMaxVolume(20);
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
    // The result pairs the current music volume with its maximum.
    assertArrayEquals(new int[]{7, 20}, activity.mediaVolume());
  }

  @Test
  public void openLinkOnlyForHttp() {
    assertTrue(activity.openLink("https://example.org/news"));
    final Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals("https://example.org/news", intent.getDataString());
    // A non-http scheme returns false, and the null below shows no intent was started for it.
    assertFalse(activity.openLink("ftp://example.org/file"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void installApkAsksOpensOrFails() throws Exception {
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    // Without permission to install packages, the activity sends the user to this app's
    // unknown-sources settings instead of installing.
    assertEquals("ask", activity.installApk("update.apk"));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
    assertEquals("package:com.melrodor.game", intent.getDataString());

    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    final File apk = new File(activity.getFilesDir(), "update.apk");
    // An empty file is enough; it only has to exist inside the files directory.
    new FileOutputStream(apk).close();
    assertEquals("open", activity.installApk(apk.getPath()));
    intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("content://com.melrodor.game.updates/files/update.apk", intent.getDataString());
    assertEquals("application/vnd.android.package-archive", intent.getType());
    // The APK is exposed as a content URI under the updates authority, and the read grant lets the
    // installer open it.
    assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    // This cache file is never created and also lies outside the files directory; either could
    // produce "fail", and the test does not tell them apart.
    assertEquals("fail", activity.installApk(new File(activity.getCacheDir(), "x.apk").getPath()));
  }

  @Test
  public void clipboardCopyAndPaste() {
    // An empty clipboard gives null rather than an empty string.
    assertNull(activity.pasteText());
    assertTrue(activity.copyText("level 3"));
    assertEquals("level 3", activity.pasteText());
  }
}
