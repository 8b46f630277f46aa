// Stand-ins for the Eltetor ad SDK's overlay views (close/countdown, mute button, companion ad,
// icon): plain android.widget views. Plain, not the real SDK.
package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

class CloseCountdownView(context: Context, closeClickAction: CloseClickAction) : FrameLayout(context) {
    val countdownText = TextView(context).apply { setTextColor(Color.WHITE) }

    val closeButton: View = TextView(context).apply {
        text = "✕"
        setTextColor(Color.WHITE)
        visibility = View.GONE
        setOnClickListener(closeClickAction)
    }

    var isCloseable = false

    init {
        layoutParams = RelativeLayout.LayoutParams(WRAP, WRAP).apply {
            addRule(RelativeLayout.ALIGN_PARENT_TOP)
            addRule(RelativeLayout.ALIGN_PARENT_END)
        }
        addView(countdownText)
        addView(closeButton)
    }
}

class MuteButtonView(context: Context, muteClickAction: MuteClickAction) : TextView(context) {
    init {
        text = "Mute"
        setTextColor(Color.WHITE)
        setOnClickListener(muteClickAction)
        layoutParams = RelativeLayout.LayoutParams(WRAP, WRAP).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            addRule(RelativeLayout.ALIGN_PARENT_START)
        }
    }
}

class CompanionAdView(context: Context) : FrameLayout(context)

class IconView(context: Context) : FrameLayout(context)

private const val WRAP = RelativeLayout.LayoutParams.WRAP_CONTENT
