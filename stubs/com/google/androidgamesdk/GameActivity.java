// Stand-in for the Android Game Development Kit's GameActivity, which no registry here serves.
// It hosts no native game: it only gives MainActivity what it calls.
package com.google.androidgamesdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;

import androidx.core.view.WindowInsetsCompat;

public class GameActivity extends Activity {
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The game's surface, whose window insets are handed on to onApplyWindowInsets.
    final SurfaceView surface = new SurfaceView(this);
    surface.setOnApplyWindowInsetsListener((view, insets) ->
        onApplyWindowInsets(view, WindowInsetsCompat.toWindowInsetsCompat(insets))
            .toWindowInsets());
    setContentView(surface);
  }

  public WindowInsetsCompat onApplyWindowInsets(final View view,
                                                final WindowInsetsCompat insets) {
    return insets;
  }

  // The native game would receive the editor action here.
  public void onEditorAction(final int action) {
  }
}
