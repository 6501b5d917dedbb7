// Stand-in for the IndicatorSeekBar library, which no registry here serves; the listener and its
// parameters keep the names that the app uses.
package com.warkiz.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar

/**
 * Inherits the platform SeekBar's range and drawing, where the library draws its own view.
 */
class IndicatorSeekBar(context: Context, attrs: AttributeSet?) : SeekBar(context, attrs) {
    fun setOnSeekChangeListener(listener: i) {
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) = listener.a(this@IndicatorSeekBar)

            override fun onStopTrackingTouch(seekBar: SeekBar) = listener.b(this@IndicatorSeekBar)

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = listener.c(k(progress))
        })
    }
}

interface i {
    fun a(seekBar: IndicatorSeekBar)

    fun b(seekBar: IndicatorSeekBar)

    fun c(seekParams: k)
}

class k(val b: Int)
