/*
 * A frame-layout overlay that sets its background drawable and gives itself to a SceneHost, which
 * is given an AudioListScene when the view is built.
 */
package com.evvator.vap.overlay

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import app.overlay.AudioListScene
import scenehost.SceneHost

import com.evvator.vap.R

class AudioListOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val sceneHost = SceneHost(this)

    init {
        setBackgroundResource(R.drawable.bg_audio_overlay_view)
        sceneHost.addScene(AudioListScene(sceneHost))
    }

}
