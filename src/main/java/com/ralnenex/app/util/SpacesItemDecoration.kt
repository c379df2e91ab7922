/*
 * Gives every RecyclerView item the same insets, looked up in the supplied map under the four key
 * constants in the companion object.
 */
package com.ralnenex.app.util

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView 每一项四周的间距（像素），未给出的方向为0
 */
class SpacesItemDecoration(private val spaces: HashMap<String, Int>) : RecyclerView.ItemDecoration() {

    /**
     * Runs for each item. Insets add up between neighbours: with top and bottom both set to 10,
     * two adjacent items end up 20 px apart.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.top = spaces[TOP_DECORATION] ?: 0
        outRect.bottom = spaces[BOTTOM_DECORATION] ?: 0
        outRect.left = spaces[LEFT_DECORATION] ?: 0
        outRect.right = spaces[RIGHT_DECORATION] ?: 0
    }

    companion object {
        const val TOP_DECORATION = "top_decoration"
        const val BOTTOM_DECORATION = "bottom_decoration"
        const val LEFT_DECORATION = "left_decoration"
        const val RIGHT_DECORATION = "right_decoration"
    }
}
