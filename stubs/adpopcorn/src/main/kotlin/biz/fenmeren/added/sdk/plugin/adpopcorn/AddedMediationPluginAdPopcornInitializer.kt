/*
 * Stand-in for the AdPopcorn ad network's plugin initializer, which can't be had here. It is not
 * the real network: it only remembers the AdPopcorn app keys it was run for, and the stand-in
 * plugins fill requests of those app keys alone.
 */
package biz.fenmeren.added.sdk.plugin.adpopcorn

import android.content.Context
import android.util.Log
import biz.fenmeren.added.sdk.plugin.AddedMediationPluginInitializer
import java.util.concurrent.ConcurrentHashMap

class AddedMediationPluginAdPopcornInitializer : AddedMediationPluginInitializer {

    override fun initialize(context: Context, appKey: String) {
        Log.i(AdPopcornStandIn.TAG, "initialized $appKey")
        initializedAppKeys.add(appKey)
    }

    companion object {
        private val initializedAppKeys = ConcurrentHashMap.newKeySet<String>()

        fun isInitialized(appKey: String): Boolean = appKey in initializedAppKeys
    }
}
