/*
 * Turns a banner customization string into a map of typed settings keyed by
 * AddedAdMediationPluginAdditionalInfoKey, and exposes typed getters over that map. Parsing runs
 * once in the constructor and fills only the animation type and the auto background color. Each
 * getter returns null when its key is absent or holds a value of another type.
 */
package biz.fenmeren.added.sdk.plugin

import android.util.Log

class AddedBannerAdMediationPluginAdditionalInfo internal constructor(
  private val customizationsString: String?
) : HashMap<AddedAdMediationPluginAdditionalInfoKey, Any>() {

  init {
    // Entries are separated by "&&", each entry is "key::value"
    // ("1" = animation type index, "2" = auto background color flag).
    val customizationsMap = mutableMapOf<AddedAdMediationPluginAdditionalInfoKey, Any>()
    // A null string yields an empty map. An entry that does not split into exactly two parts on
    // "::" is skipped silently, including an empty one. A later entry for the same key overwrites
    // an earlier one.
    customizationsString?.split("&&")?.forEach {
      val customization = it.split("::")
      if (customization.size == 2) {
        val name = customization[0]
        val value = customization[1]
        if (name == "1") {
          try {
            // The value is an ordinal into AddedBannerAdAnimationType, so "1::3" gives
            // SLIDE_RIGHT; a non-number or an index outside 0..6 throws and falls back to NONE.
            customizationsMap[AddedAdMediationPluginAdditionalInfoKey.BANNER_ANIMATION_TYPE] = AddedBannerAdAnimationType.entries[value.toInt()]
          } catch (t: Throwable) {
            Log.w("AddedBannerAd", "Some customization $name=$value is not supported in this version.")
            customizationsMap[AddedAdMediationPluginAdditionalInfoKey.BANNER_ANIMATION_TYPE] = AddedBannerAdAnimationType.NONE
          }
        } else if (name == "2") {
          // Only the exact strings "0" and "1" are accepted; any other value stores nothing for
          // this key.
          if (value == "0") {
            customizationsMap[AddedAdMediationPluginAdditionalInfoKey.BANNER_AUTO_BG_COLOR] = false
          } else if (value == "1") {
            customizationsMap[AddedAdMediationPluginAdditionalInfoKey.BANNER_AUTO_BG_COLOR] = true
          } else {
            Log.w("AddedBannerAd", "Some customization $name=$value is not supported in this version.")
          }
        } else {
          Log.w("Added", "Unsupported customization $name=$value")
        }
      }
    }
    putAll(customizationsMap)
  }

  val animationType: AddedBannerAdAnimationType?
    get() {
      val value = this[AddedAdMediationPluginAdditionalInfoKey.BANNER_ANIMATION_TYPE]
      return if (value is AddedBannerAdAnimationType) value else null;
    }

  val autoBgColor: Boolean?
    get() {
      val value = this[AddedAdMediationPluginAdditionalInfoKey.BANNER_AUTO_BG_COLOR]
      return if (value is Boolean) value else null;
    }

  /**
   * The constructor never stores reward entries, so these three getters return null unless values
   * are put into the map afterwards.
   */
  val rewardComment: String?
    get() {
      val value = this[AddedAdMediationPluginAdditionalInfoKey.BANNER_REWARD_COMMENT]
      return if (value is String) value else null;
    }

  val rewardIntervalSec: Int?
    get() {
      val value = this[AddedAdMediationPluginAdditionalInfoKey.BANNER_REWARD_INTERVAL_SEC]
      return if (value is Int) value else null;
    }

  val rewardMaxPerUserDay: Int?
    get() {
      val value = this[AddedAdMediationPluginAdditionalInfoKey.BANNER_REWARD_MAX_PER_USER_DAY]
      return if (value is Int) value else null;
    }

}
