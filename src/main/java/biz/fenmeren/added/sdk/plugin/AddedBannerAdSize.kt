/*
 * Banner dimensions a plugin can be asked for: three fixed sizes plus a dynamic one.
 */
package biz.fenmeren.added.sdk.plugin

enum class AddedBannerAdSize {

  FIXED_320_50,

  FIXED_320_100,

  FIXED_300_250,

  DYNAMIC;

}
