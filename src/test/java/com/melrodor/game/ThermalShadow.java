/*
 * Shadows PowerManager for MainActivityTest, registered through @Config there.
 */
package com.melrodor.game;

import android.os.PowerManager;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/** Gives the host what Robolectric's PowerManager lacks: the executor listener form and a headroom forecast. */
@Implements(PowerManager.class)
public class ThermalShadow extends ShadowPowerManager {
  @Implementation
  protected void addThermalStatusListener(final Executor executor,
                                          final PowerManager.OnThermalStatusChangedListener listener) {
    // The executor is dropped, so listeners are kept and called as the base shadow does.
    addThermalStatusListener(listener);
  }

  @Implementation
  protected float getThermalHeadroom(final int forecastSeconds) {
    // Example: a 10-second forecast gives 0.1f.
    return forecastSeconds / 100f;
  }
}
