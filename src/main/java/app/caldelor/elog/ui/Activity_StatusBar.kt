/*
 * Sets an activity's status bar colour; on API 23 and above it also requests dark status bar icons
 * when the colour's luminance is above 0.5, so the icons stay readable on light colours.
 */
package app.caldelor.elog.ui

import android.app.Activity
import android.os.Build
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

internal fun Activity.setStatusBarColor(@ColorInt color: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        window.statusBarColor = color
        // Change the icon color
        if (ColorUtils.calculateLuminance(color) > 0.5) {
            // OR-ing into the current value keeps any other system UI flags already set.
            val flags = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.decorView.systemUiVisibility = flags
        }
    } else {
        window.statusBarColor = color
    }
}
