/*
 * Video banner shapes: fixed 16:9 horizontal, fixed 9:16 vertical, or dynamic.
 */
package biz.fenmeren.added.sdk.plugin

enum class AddedBannerVideoAdSize {

  FIXED_HORIZONTAL_16_9,

  FIXED_VERTICAL_9_16,

  DYNAMIC;

}
