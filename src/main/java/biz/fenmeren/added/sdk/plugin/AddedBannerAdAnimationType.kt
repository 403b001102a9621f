/*
 * Banner animation choices; customization strings pick one by declaration index, so order matters.
 */
package biz.fenmeren.added.sdk.plugin

enum class AddedBannerAdAnimationType {

  NONE,

  FADE_IN,

  SLIDE_LEFT,

  SLIDE_RIGHT,

  SLIDE_TOP,

  SLIDE_BOTTOM,

  CIRCLE;

}
