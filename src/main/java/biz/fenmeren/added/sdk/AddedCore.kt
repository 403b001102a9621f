/*
 * Keeps one SDK instance per app key. Each instance fetches and caches an init response, starts
 * provider plugins, and passes lifecycle calls on to its placements. The companion holds the
 * instances in a map keyed by app key and treats the first key initialized as the default.
 * Initialization runs on an IO coroutine that loops until the init response is set. It then sets
 * up, on the main thread, the placements queued before the response arrived, and finally notifies
 * the listener.
 */
package biz.fenmeren.added.sdk

import android.content.Context
import biz.fenmeren.added.sdk.common.Logger
import biz.fenmeren.added.sdk.data.Placement
import biz.fenmeren.added.sdk.plugin.ADPOPCORN_PROVIDER_NAME
import biz.fenmeren.added.sdk.plugin.AddedMediationPluginInitializer
import biz.fenmeren.added.sdk.util.AddedRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class AddedCore private constructor(val appKey: String) {

    /**
     * Receives the lifecycle callbacks in onResume, onPause and onDestroy.
     */
    private val placements = mutableListOf<Placement>()
    /**
     * Whether this is assigned is exactly what isInitialized reports; it is set only in
     * internalInitialize, from the network or from the cached copy.
     */
    lateinit var initResponse: InitResponse
    /**
     * Created on the first init attempt; requester() reads it, so calling requester() before then
     * throws.
     */
    internal lateinit var dataReplacer: DataReplacer
    private var userProperty: UserProperty? = null
    /**
     * Lets a cached init response still decode when it holds keys that InitResponse does not
     * declare.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    internal fun requester(): AddedRequester = AddedRequester(dataReplacer)

    /**
     * Placements that asked for setup before the init response existed; being a set, a placement
     * queued twice is set up once.
     */
    private val placementsToSetup = mutableSetOf<Placement>()
    fun addPlacementToSetup(placement: Placement) {
        placementsToSetup.add(placement)
    }

    private fun sharedPreferenceName() = "added"
    /**
     * Keyed by app key, so instances for different app keys keep separate cached responses.
     */
    private fun sharedPreferenceInitResponseKey(appKey: String) = "initResponse_$appKey"
    private suspend fun internalInitialize(context: Context, listener: AddedSdkInitializeListener?) {
        Logger.d("called")
        // Retries once a second until an init response is available.
        while (true) {
            runCatching {
                // Checked so that retries reuse the DataReplacer built on the first pass.
                if (!this@AddedCore::dataReplacer.isInitialized) {
                    this@AddedCore.dataReplacer = DataReplacer(context)
                    userProperty?.let { dataReplacer.setUserInfo(it) }
                }
                val sharedPreferences =
                    context.getSharedPreferences(sharedPreferenceName(), Context.MODE_PRIVATE)
                // Falls back to the cached init response when the request fails.
                initResponse =
                    runCatching { requester().requestInit(dataReplacer, appKey) }.getOrElse {
                        val result =
                            sharedPreferences.getString(sharedPreferenceInitResponseKey(appKey), null)
                        if (result == null) {
                            // With no cached copy the request error propagates to the outer
                            // runCatching, gets logged, and the loop tries again a second later.
                            throw it
                        }
                        json.decodeFromString(InitResponse.serializer(), result)
                    }
                // Stores whichever response was used, so a successful fetch refreshes the cache
                // for later starts without network.
                sharedPreferences
                    .edit()
                    .putString(
                        sharedPreferenceInitResponseKey(appKey),
                        json.encodeToString(InitResponse.serializer(), initResponse)
                    )
                    .apply()
                Logger.d("initResponse: $initResponse")
                // Collects the distinct provider app keys of all provider entries named
                // ADPOPCORN_PROVIDER_NAME; two placements listing the same key lead to a single
                // initialization.
                val adPopcornAppKeys =
                    initResponse.placements.map {
                        it.providerPlacements.map {
                            if (it.providerNameKey ==
                                ADPOPCORN_PROVIDER_NAME
                            ) {
                                return@map it.providerAppKey
                            }
                            return@map null
                        }
                    }.flatten().filterNotNull().toSet()
                if (adPopcornAppKeys.isNotEmpty()) {
                    for (adPopcornAppKey in adPopcornAppKeys) {
                        // Loaded by class name through reflection, so the class needs a public
                        // no-argument constructor and no direct reference to it is compiled in. A
                        // missing or failing initializer is logged, and placement setup still runs.
                        runCatching {
                            val adPopcornInitializer =
                                Class.forName("biz.fenmeren.added.sdk.plugin.adpopcorn.AddedMediationPluginAdPopcornInitializer")
                                    .getConstructor().newInstance() as
                                    AddedMediationPluginInitializer
                            adPopcornInitializer.initialize(context, adPopcornAppKey)
                        }.exceptionOrNull()?.let {
                            Logger.w(it.stackTraceToString())
                        }
                    }
                }
                // Placement setup runs on the main thread.
                withContext(Dispatchers.Main) {
                    placementsToSetup.forEach {
                        Logger.i("lazy setup placement ${it.getAppKey()} ${it.getPlacementKey()}")
                        val placement =
                            initResponse.placements.firstOrNull { placement ->
                                placement.key == it.getPlacementKey()
                            }
                                ?: run {
                                    Logger.e("Placement key ${it.getPlacementKey()} is not found in init response")
                                    // A queued placement whose key is missing from the response is
                                    // skipped, and the clear below drops it without a retry.
                                    return@forEach
                                }
                        it.setup(placement)
                    }
                    placementsToSetup.clear()
                }
            }.exceptionOrNull()?.let {
                Logger.w(it.stackTraceToString())
            }
            // Leaves the loop as soon as initResponse is assigned, even if a later step in the
            // pass threw.
            if (isInitialized) {
                break
            }
            Thread.sleep(1000)
        }
        // Reached only after initialization succeeds, so the listener is never called while
        // retries continue.
        withContext(Dispatchers.Main) { listener?.onInitializeFinished(appKey) }
    }

    private fun initialize(context: Context, listener: AddedSdkInitializeListener?) {
        synchronized(this@AddedCore) {
            if (!isInitialized) {
                // Launches the retry loop only when no init response is set yet; otherwise it only
                // logs.
                CoroutineScope(Dispatchers.IO).launch { internalInitialize(context, listener) }
            } else {
                Logger.i("already initialized1, initResponse: $initResponse")
            }
        }
    }

    val isInitialized: Boolean get() {
        val inited = this@AddedCore::initResponse.isInitialized
        Logger.d("::initResponse.isInitialized: $inited")
        if (inited) {
            Logger.d("initResponse: $initResponse")
        }
        return inited
    }

    fun onResume() {
        placements.forEach { it.onResume() }
    }

    fun onPause() {
        placements.forEach { it.onPause() }
    }

    fun onDestroy() {
        placements.forEach { it.onDestroy() }
        // Destroyed placements are released after every placement has received onDestroy.
        clearDestroyedPlacements()
    }

    private val destroyedPlacements = mutableListOf<Placement>()

    /**
     * Placements registered here are released and dropped on the next onDestroy.
     */
    fun registerDestroyedPlacement(placement: Placement) {
        destroyedPlacements.add(placement)
    }

    private fun clearDestroyedPlacements() {
        destroyedPlacements.forEach { it.release() }
        destroyedPlacements.clear()
    }

    /**
     * Placements register themselves when they initialize, once each, and get the user property.
     */
    fun registerPlacement(placement: Placement) {
        if (placement !in placements) {
            placements.add(placement)
            userProperty?.let { placement.setUserProperty(it) }
        }
    }

    fun setUserProperty(userProperty: UserProperty) {
        this.userProperty = userProperty
        if (this::dataReplacer.isInitialized) {
            dataReplacer.setUserInfo(userProperty)
        }
        placements.forEach { it.setUserProperty(userProperty) }
    }

    companion object {
        private val instanceMap = hashMapOf<String, AddedCore>()
        private var defaultAppKey: String? = null
        /**
         * getInstance creates and stores the instance if it is missing. Only the first app key
         * becomes the default.
         */
        fun initialize(context: Context, appKey: String, listener: AddedSdkInitializeListener?) {
            val core = getInstance(appKey)
            core.initialize(context, listener)
            instanceMap[appKey] = core
            if (defaultAppKey == null) {
                defaultAppKey = appKey
            }
        }

        fun onResume() {
            instanceMap.values.forEach { it.onResume() }
        }

        fun onPause() {
            instanceMap.values.forEach { it.onPause() }
        }

        fun onDestroy() {
            instanceMap.values.forEach { it.onDestroy() }
        }

        /**
         * Creates an instance on demand, logging an error for an unknown key, so the result is
         * never null.
         */
        fun getInstance(appKey: String): AddedCore {
            if (!instanceMap.containsKey(appKey)) {
                Logger.e("Added $appKey is not initialized.")
                instanceMap[appKey] = AddedCore(appKey)
            }
            return instanceMap[appKey]!!
        }

        /**
         * Looks up the instance for the first app key passed to initialize.
         */
        fun getDefaultInstance(): AddedCore? {
            return instanceMap[defaultAppKey]
        }
    }
}
