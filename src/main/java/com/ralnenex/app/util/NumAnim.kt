/*
 * Counts a TextView up from 0 to a given number over one second, with a ValueAnimator writing each
 * frame's integer as the text.
 */
package com.ralnenex.app.util

import android.animation.ValueAnimator
import android.widget.TextView

object NumAnim {
    /**
     * 数字从0递增到num显示在TextView中
     */
    fun startAnim(textView: TextView, num: Int) {
        // A negative num counts down from 0 instead.
        val animator = ValueAnimator.ofInt(0, num)
        animator.duration = 1000
        animator.addUpdateListener { textView.text = it.animatedValue.toString() }
        animator.start()
    }
}
