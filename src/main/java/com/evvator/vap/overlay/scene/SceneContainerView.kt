package com.evvator.vap.overlay.scene

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Container for scenes.
 */
class SceneContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(
    context,
    attrs,
    defStyleAttr
)
