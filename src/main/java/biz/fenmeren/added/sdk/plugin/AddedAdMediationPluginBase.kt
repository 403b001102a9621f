/*
 * Common contract every mediation plugin exposes: a network name, placement identifiers and a
 * custom extras map.
 */
package biz.fenmeren.added.sdk.plugin

import java.util.HashMap

interface AddedAdMediationPluginBase {

  val networkName: String

  fun providerPlacementAppKey(): String

  fun providerPlacementId(): String

  fun setCustomExtras(customExtras: HashMap<String, Any>)

}
