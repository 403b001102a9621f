/*
 * Declares a FrameLayout subclass inflatable from layout XML, with an empty companion object.
 */
package biz.fenmeren.added.sdk.ad

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AddedSplashAdView constructor(context: Context, attributeSet: AttributeSet) : FrameLayout(context, attributeSet){
  companion object
}
