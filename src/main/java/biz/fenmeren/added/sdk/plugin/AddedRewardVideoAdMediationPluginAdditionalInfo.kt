/*
 * A mutable map of extra reward video adapter settings, keyed by
 * AddedAdMediationPluginAdditionalInfoKey.
 */
package biz.fenmeren.added.sdk.plugin

class AddedRewardVideoAdMediationPluginAdditionalInfo(private val customizationsString: String?) :
    HashMap<AddedAdMediationPluginAdditionalInfoKey, Any>()
