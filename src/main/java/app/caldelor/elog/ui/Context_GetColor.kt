/*
 * Resolves a colour resource to a colour int, using the theme-aware getColor on API 23 and above
 * and the older overload below that; view holders go through their item view's context.
 */
package app.caldelor.elog.ui

import android.content.Context
import android.os.Build
import androidx.annotation.ColorRes
import androidx.recyclerview.widget.RecyclerView

internal fun Context.getColorById(@ColorRes id: Int): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        this.resources.getColor(id, this.theme)
    } else {
        this.resources.getColor(id)
    }

internal fun RecyclerView.ViewHolder.getColorById(@ColorRes id: Int): Int =
    itemView.context.getColorById(id)
