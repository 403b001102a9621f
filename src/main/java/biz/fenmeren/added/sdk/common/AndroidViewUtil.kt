/*
 * Tests how much of a view is on screen by comparing its measured size with its visible rectangle.
 */
package biz.fenmeren.added.sdk.common

import android.graphics.Rect
import android.view.View

internal fun View.isFullyVisible(): Boolean {
    val objectBounds = Rect()
    getGlobalVisibleRect(objectBounds)

    val h = measuredHeight
    val w = measuredWidth
    val vh = objectBounds.height()
    val vw = objectBounds.width()

    // Equal sizes mean nothing is clipped; zero sizes, as for an off-screen view, fail.
    return h > 0 && w > 0
            && vh > 0 && vw > 0
            && h == vh && w == vw
}

internal fun View.isPartiallyVisible(): Boolean {
    val objectBounds = Rect()
    getGlobalVisibleRect(objectBounds)

    val h = measuredHeight
    val w = measuredWidth
    val vh = objectBounds.height()
    val vw = objectBounds.width()

    // Any nonzero visible area passes, e.g. a 100x200 view showing 100x50.
    return h > 0 && w > 0
            && vh > 0 && vw > 0
            && h >= vh && w >= vw
}
