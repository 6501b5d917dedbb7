// Stand-in for the SwitchIcon library's SwitchIconView, which no registry here serves.
package com.github.zagum.switchicon

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/** An icon that switches between its disabled look and its enabled one, the view's activated state. */
class SwitchIconView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    /**
     * Flips at once here, while the library animates the switch.
     */
    fun switchState() {
        isActivated = !isActivated
    }
}
