package biz.fenmeren.added.sdk.plugin

import android.content.Context

/**
 * A provider's one-time setup, run by the SDK for each of that provider's app keys once the init
 * response is known. Implementations are loaded by class name and need a public no-argument
 * constructor.
 */
interface AddedMediationPluginInitializer {
    fun initialize(context: Context, appKey: String)
}
