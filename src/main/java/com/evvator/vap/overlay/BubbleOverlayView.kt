/*
 * A draggable bubble overlay that inflates its binding into itself and sends its touches through a
 * DragTouchListener. Drag callbacks move the bubble window through BubbleWindowManager, passing
 * the current screen orientation, and click callbacks are turned into a normal view click.
 */
package com.evvator.vap.overlay

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import databinding.BubbleOverlayBinding

import com.evvator.vap.BubbleWindowManager

import touch.DragTouchListener

class BubbleOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val binding = BubbleOverlayBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        setOnTouchListener(DragTouchListener(context, object : DragTouchListener.Callback {
            override fun onDrag(v: View?, dx: Int, dy: Int) {
                // The orientation is read again on every drag event, so a rotation during a drag
                // is passed on to updatePosition.
                val orientation = context.applicationContext.resources.configuration.orientation
                BubbleWindowManager.getInstance(context).updatePosition(orientation, dx, dy)
            }

            override fun onRelease(v: View?, dx: Int, dy: Int) {
            }

            override fun onClick(v: View?) {
                performClick()
            }
        }))

    }

}
