/*
 * Declares what an ad placement provides: keys, a user profile, setup from a server response, ad
 * loading and starting, and the host's lifecycle callbacks.
 */
package biz.fenmeren.added.sdk.data

import biz.fenmeren.added.sdk.PlacementResponse
import biz.fenmeren.added.sdk.UserProperty

interface Placement {
  fun getUserProperty(): UserProperty?
  fun setUserProperty(userProperty: UserProperty)

  fun getAppKey(): String?
  fun getPlacementKey(): String?

  fun setup(placementResponse: PlacementResponse)

  fun initialize(appKey: String, placementKey: String)

  fun loadAd()

  fun startAd()

  fun onResume()

  fun onPause()

  fun onDestroy()

  fun release()
}
