/*
 * Restores a saved window brightness when the DisposableEffect it is returned from leaves; a null
 * window skips restoring.
 */
package mx.gob.renvarex.ieesspp.campus.ui.credential

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

class ScreenBrightnessRestore(
  private val window: Window?,
  private val prev: Float,
) : DisposableEffectResult {
  override fun dispose() {
    if (window != null) {
      val lp = window.attributes
      lp.screenBrightness = prev
      // Assigning the attributes back applies the edit to the window.
      window.attributes = lp
    }
  }
}
