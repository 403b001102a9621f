/*
 * Video banner extra-info map; unlike the banner variant, its constructor parses nothing from the
 * string.
 */
package biz.fenmeren.added.sdk.plugin

class AddedBannerVideoAdMediationPluginAdditionalInfo internal constructor(
  private val customizationsString: String?
) : HashMap<AddedAdMediationPluginAdditionalInfoKey, Any>()
