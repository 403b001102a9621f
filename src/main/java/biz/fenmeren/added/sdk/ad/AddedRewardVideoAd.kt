/*
 * Plays rewarded video ads for one placement by trying several provider plugins in a server-chosen
 * order and falling through to the next plugin when one fails to load. The placement response is
 * turned into provider placements and a mediation strategy, a Mediator picks one provider order,
 * and the matching plugins become runPlugins. Loading walks runPlugins from runCurrentPluginIndex,
 * and plugin callbacks advance it, mark the ad LOADED, or rebuild the order once every plugin has
 * failed. Deferred calls are kept in toLoad and toStart: they are replayed after setup and after
 * onLoad. Opens and clicks are recorded in the background with the request time and the plugin's
 * position.
 */
package biz.fenmeren.added.sdk.ad

import android.content.Context

import biz.fenmeren.added.sdk.AddedCore
import biz.fenmeren.added.sdk.PlacementResponse
import biz.fenmeren.added.sdk.UserProperty
import biz.fenmeren.added.sdk.common.Logger
import biz.fenmeren.added.sdk.data.MediationItem
import biz.fenmeren.added.sdk.data.MediationStrategy
import biz.fenmeren.added.sdk.data.Mediator
import biz.fenmeren.added.sdk.data.Placement
import biz.fenmeren.added.sdk.data.ProviderPlacement
import biz.fenmeren.added.sdk.plugin.ADPOPCORN_PROVIDER_NAME
import biz.fenmeren.added.sdk.plugin.AddedAdMediationPluginAdditionalInfoKey
import biz.fenmeren.added.sdk.plugin.AddedRewardVideoAdMediationPlugin
import biz.fenmeren.added.sdk.plugin.AddedRewardVideoAdMediationPluginAdditionalInfo
import biz.fenmeren.added.sdk.plugin.ErrorCode
import biz.fenmeren.added.sdk.plugin.RewardVideoAdMediationAdapterEventListener
import biz.fenmeren.added.sdk.util.HistoryRecorder
import biz.fenmeren.added.sdk.util.ProviderEventRecordData
import biz.fenmeren.server.added.domain.model.util.makeMediationItems
import biz.fenmeren.server.added.domain.model.util.permutation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reward Video Ad object
 * Mediation is provided
 */
public class AddedRewardVideoAd(private val context: Context, private var appKey: String, private var placementKey: String) : Placement, RewardVideoAdMediationAdapterEventListener {
    private val plugins: MutableList<AddedRewardVideoAdMediationPlugin> = mutableListOf()
    /**
     * Set when loadAd is called before the state is INITIALIZED. setup consumes it and starts the
     * load once mediation is ready.
     */
    private var toLoad: Boolean = false
    /**
     * Set when startAd is called before an ad is LOADED. onLoad consumes it and calls startAd
     * again.
     */
    private var toStart: Boolean = false
    enum class State {
        CREATED,
        INITIALIZED,
        LOADING,
        LOADED,
        STARTED
    }
    /**
     * Moves CREATED → INITIALIZED (setupMediation) → LOADING (internalLoadAd) → LOADED (onLoad),
     * and back to INITIALIZED after a start. STARTED is never assigned here.
     */
    private var state: State = State.CREATED
    private var placementResponse: PlacementResponse? = null
    /**
     * Keeps onPause and onResume paired, so each reaches the current plugin at most once per
     * pause.
     */
    private var runPaused: Boolean = false
    /**
     * The provider order picked by the Mediator. Only plugins that were actually built are in it,
     * so it can be shorter than the server's order, or empty.
     */
    private val runPlugins: MutableList<AddedRewardVideoAdMediationPlugin> = mutableListOf()
    /**
     * Position in runPlugins of the plugin currently loading or shown. A value equal to
     * runPlugins.size means every plugin in this order has failed.
     */
    private var runCurrentPluginIndex: Int = 0
    /**
     * Stores the mediation index reported by the Mediator for the chosen order.
     */
    private var runMediationIndex: Int = 0
    /**
     * Set when a load is requested or a plugin reports onRequest. Open and click records use it as
     * the request time.
     */
    private var runRequestTime: Long = 0
    private var mediationStrategy: MediationStrategy? = null
    private var providerPlacements: List<ProviderPlacement>? = null
    private var mediation: List<MediationItem>? = null
    private var userProperty: UserProperty? = null
    private var additionalInfo: AddedRewardVideoAdMediationPluginAdditionalInfo? = null

    /**
     * Initialization with the app key and placement key given to the constructor
     */
    init {
        // Runs after every property initializer above it, so plugins and runPlugins already exist
        // when setup fills them. If this block is moved above the declarations, setup sees
        // uninitialized lists.
        initialize(appKey, placementKey)
    }

    override fun initialize(appKey: String, placementKey: String) {
        Logger.d("called")
        val core = AddedCore.getInstance(appKey)
        core.registerPlacement(this)
        Logger.d("setting $appKey $placementKey as placement")
        // When the core has no init response yet, this placement is handed to the core with
        // addPlacementToSetup instead of calling setup. A loadAd made in the meantime only sets
        // toLoad.
        if (core.isInitialized) {
            val placement = core.initResponse.placements.find { it.key == placementKey }
            // An unknown placement key leaves the state at CREATED. Every loadAd then just sets
            // toLoad, and no ad ever loads.
            if (placement == null) {
                Logger.e("Placement key $placementKey is not found in init response")
                return
            }
            Logger.d("setup $appKey $placementKey as placement")
            setup(placement)
        } else {
            Logger.d("adding $appKey $placementKey as placement to setup")
            core.addPlacementToSetup(this)
        }
    }

    private fun reset() {
        Logger.d("called")
        // Rebuilds plugins and the provider order from the last placement response. The Mediator
        // then picks again, and the state returns to INITIALIZED. Nothing happens if setup never
        // ran.
        placementResponse?.let {
            setup(it)
        }
    }

    override fun setup(placementResponse: PlacementResponse) {
        Logger.d("called")
        this.placementResponse = placementResponse
        placementResponse.placementCustomizations?.let {
            setCustomization(it)
        }
        // The server's provider placements are copied into local ProviderPlacement objects. These
        // feed the permutation count, the mediation items and plugin creation.
        val providerPlacements = placementResponse.providerPlacements.map {
            ProviderPlacement(it.key, it.providerNameKey, it.providerName, it.providerAppKey, it.providerPlacementId)
        }
        val permutations = permutation(providerPlacements)
        val strategy: MediationStrategy
        // The strategy number must be a valid ordinal of MediationStrategy, and its mediation data
        // must fit. PERMUTATIONS needs one entry per permutation, and WEIGHTED_ROUND_ROBIN needs
        // one entry per provider placement. For example, WEIGHTED_ROUND_ROBIN with 3 provider
        // placements but 2 data entries falls back to WATERFALL, and so does a strategy number of
        // -1.
        if (placementResponse.mediationStrategy >= 0 && placementResponse.mediationStrategy < MediationStrategy.entries.size) {
            if ((placementResponse.mediationStrategy == MediationStrategy.PERMUTATIONS.ordinal && placementResponse.mediationData.size != permutations.size)
                || (placementResponse.mediationStrategy == MediationStrategy.WEIGHTED_ROUND_ROBIN.ordinal && placementResponse.mediationData.size != providerPlacements.size)) {
                Logger.i("placement key $placementKey has invalid mediation data. setting as default")
                strategy = MediationStrategy.WATERFALL
            } else {
                strategy = MediationStrategy.entries[placementResponse.mediationStrategy]
            }
        } else {
            Logger.i("placement key $placementKey has invalid mediation strategy. setting as default")
            strategy = MediationStrategy.WATERFALL
        }
        val mediation = makeMediationItems(strategy, providerPlacements, placementResponse.mediationData)
        setupMediation(strategy, providerPlacements, mediation)
        Logger.d("toLoad: $toLoad")
        // toLoad is checked only after setupMediation has set INITIALIZED, so the deferred loadAd
        // passes readyToLoadAd and really starts loading.
        if (toLoad) {
            toLoad = false
            loadAd()
        }
    }

    private fun setupMediation(mediationStrategy: MediationStrategy, providerPlacements: List<ProviderPlacement>, mediation: List<MediationItem>) {
        Logger.d("called")
        setupProviderPlacementPlugins(providerPlacements)
        setupMediationByStrategy(mediationStrategy, plugins, mediation)
        // Only after plugins and runPlugins are rebuilt does the state allow loading.
        setState(State.INITIALIZED)
    }

    private fun setCustomization(customizationString: String) {
        Logger.d("called")
        additionalInfo = AddedRewardVideoAdMediationPluginAdditionalInfo(customizationString)
    }

    private fun setupMediationByStrategy(mediationStrategy: MediationStrategy, plugins: List<AddedRewardVideoAdMediationPlugin>, mediation: List<MediationItem>) {
        Logger.d("called")
        this.mediationStrategy = mediationStrategy
        this.mediation = mediation
        val mediator = Mediator(mediationStrategy, mediation)
        val result = mediator.getMediationResult()
        runMediationIndex = result.mediationIndex
        runPlugins.clear()
        // Each provider placement in the chosen order is matched to a built plugin by
        // providerPlacementId. Entries with no plugin, such as one whose class was missing, are
        // dropped silently.
        for (providerPlacement in result.mediationItem.orderOfProviderPlacementKeys) {
            val plugin = plugins.find {
                it.providerPlacementId() == providerPlacement.providerPlacementId
            }
            if (plugin != null) {
                runPlugins.add(plugin)
            }
        }
        // A fresh order always starts from its first plugin.
        runCurrentPluginIndex = 0
        var debugStr = ""
        debugStr += "runPlugins(${runPlugins.size}): "
        for (p in runPlugins) {
            debugStr += "[${p.networkName} ${p.providerPlacementId()}]"
        }
        debugStr += ", runCurrentPluginIndex: ${runCurrentPluginIndex}"
        Logger.d(debugStr)
    }

    private fun setupProviderPlacementPlugins(providerPlacements: List<ProviderPlacement>) {
        Logger.d("called")
        this.providerPlacements = providerPlacements
        // Old plugins are dropped from the list before rebuilding, so calling setup again never
        // duplicates them.
        plugins.clear()
        for (providerPlacement in providerPlacements) {
            try {
                var plugin: AddedRewardVideoAdMediationPlugin? = null
                if (providerPlacement.providerNameKey == ADPOPCORN_PROVIDER_NAME) {
                    // The plugin class is loaded by reflection through a (String, String)
                    // constructor that receives the provider app key and provider placement id.
                    // The class is only needed at runtime when that provider appears. Provider
                    // keys other than ADPOPCORN_PROVIDER_NAME leave plugin null, so no plugin is
                    // added for them.
                    plugin = Class.forName("biz.fenmeren.added.sdk.plugin.adpopcorn.AddedRewardVideoAdMediationPluginAdPopcorn")
                        .getConstructor(String::class.java, String::class.java)
                        .newInstance(providerPlacement.providerAppKey, providerPlacement.providerPlacementId) as AddedRewardVideoAdMediationPlugin
                }
                if (plugin != null) {
                    plugins.add(plugin)
                }
                Logger.i("${providerPlacement.providerName} ${providerPlacement.providerPlacementId.substring(0, 4)} plugin is set")
            } catch(e: ClassNotFoundException) {
                val providerName: String = if (providerPlacement.providerNameKey == ADPOPCORN_PROVIDER_NAME) "AdPopcorn" else "Unknown"
                Logger.e("need to add ${providerName} plugin: $e")
            } catch(t: Throwable) {
                Logger.e(t.stackTraceToString())
            }
        }
    }

    override fun getAppKey(): String {
        return this.appKey
    }

    override fun getPlacementKey(): String {
        return this.placementKey
    }

    /**
     * Set user properties, passed to provider plugins when loading. Optional
     * @param userProperty user properties
     */
    public override fun setUserProperty(userProperty: UserProperty) {
        Logger.d("called")
        this.userProperty = userProperty
    }

    public override fun getUserProperty(): UserProperty? {
        return userProperty
    }

    private fun setState(newState: State) {
        Logger.d("status: ${this.state} => $newState")
        state = newState
    }

    private fun readyToLoadAd(): Boolean {
        return state == State.INITIALIZED
    }

    private fun readyToStartAd(): Boolean {
        return state == State.LOADED
    }

    private fun currentlyLoadingAd(): Boolean {
        return state == State.LOADING
    }

    /**
     * Callers must have checked readyToLoadAd. This method checks only for an empty order and a
     * load already in flight.
     */
    private fun internalLoadAd() {
        Logger.d("called")
        toLoad = false
        if (runPlugins.size == 0) {
            Logger.w("no plugin. Please check server settings for placement key: $placementKey")
            return
        }
        if (currentlyLoadingAd()) {
            Logger.i("already loading ad")
            return
        }
        // LOADING is set before any plugin call, so a second loadAd or the start loop's poll sees
        // a load in progress.
        setState(State.LOADING)
        // The user-property entries below are written into additionalInfo, a new object stored
        // there when none exists, so the fallback plugins receive them too.
        val paramAdditionalInfo: AddedRewardVideoAdMediationPluginAdditionalInfo = additionalInfo ?: AddedRewardVideoAdMediationPluginAdditionalInfo("").also { additionalInfo = it }
        userProperty?.let {
            it.userId?.let { value ->
                paramAdditionalInfo[AddedAdMediationPluginAdditionalInfoKey.USER_ID] = value
            }
            it.country?.let { value ->
                paramAdditionalInfo[AddedAdMediationPluginAdditionalInfoKey.USER_COUNTRY] = value
            }
            it.gender?.let { value ->
                paramAdditionalInfo[AddedAdMediationPluginAdditionalInfoKey.USER_GENDER] = value
            }
            it.language?.let { value ->
                paramAdditionalInfo[AddedAdMediationPluginAdditionalInfoKey.USER_LANGUAGE] = value
            }
            it.yearOfBirth?.let { value ->
                paramAdditionalInfo[AddedAdMediationPluginAdditionalInfoKey.USER_YEAR_OF_BIRTH] = value
            }
        }
        // Each load starts again from the first plugin in the current order, even if an earlier
        // load stopped partway.
        runCurrentPluginIndex = 0
        var debugStr = ""
        debugStr += "runPlugins(${runPlugins.size}): "
        for (p in runPlugins) {
            debugStr += "[${p.networkName} ${p.providerPlacementId()}]"
        }
        debugStr += ", runCurrentPluginIndex: ${runCurrentPluginIndex}"
        Logger.d(debugStr)
        // Only the first plugin is asked here. Later plugins are tried from onLoadFail.
        requestLoadingAd(runPlugins, runCurrentPluginIndex, paramAdditionalInfo)
    }

    /**
     * Load ad. If not initialized yet, loading runs after initialization
     */
    public override fun loadAd() {
        Logger.d("called")
        Logger.d("status: ${this.state}")
        if (!readyToLoadAd()) {
            Logger.i("setting to execute load after initialized")
            toLoad = true
            return
        }
        internalLoadAd()
    }

    private fun requestLoadingAd(plugins: List<AddedRewardVideoAdMediationPlugin>, index: Int, additionalInfo: AddedRewardVideoAdMediationPluginAdditionalInfo) {
        Logger.d("called")
        val plugin = plugins[index]
        // The plugin gets this object as its listener, so its load results come back through
        // onLoad or onLoadFail.
        plugin.setupRewardVideoAd(context, this, additionalInfo)
        runRequestTime = System.currentTimeMillis()
        Logger.i("$placementKey ${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
        plugin.loadRewardVideoAd()
    }

    private fun internalStartAd() {
        Logger.d("called")
        // The deferred-start flag and the pause flag are cleared because a start is now under way.
        // A new start also begins unpaused.
        toStart = false
        runPaused = false
        CoroutineScope(Dispatchers.Main).launch {
            // Polls about every two seconds while a load is in flight, and requests a load when
            // the state is not LOADING. It stops once LOADED is reached or every plugin in the
            // order has failed.
            while (runCurrentPluginIndex < runPlugins.size && !readyToStartAd()) {
                if (currentlyLoadingAd()) {
                    Logger.i("waiting for loading ad")
                    delay(1000)
                } else {
                    Logger.i("need to load ad")
                    loadAd()
                }
                delay(1000)
            }
            var debugStr = ""
            debugStr += "runPlugins(${runPlugins.size}): "
            for (p in runPlugins) {
                debugStr += "[${p.networkName} ${p.providerPlacementId()}]"
            }
            debugStr += ", runCurrentPluginIndex: ${runCurrentPluginIndex}"
            Logger.d(debugStr)
            // If every plugin failed, nothing is shown. The state still drops to INITIALIZED.
            if (runCurrentPluginIndex < runPlugins.size) {
                val plugin = runPlugins[runCurrentPluginIndex]
                Logger.i("$placementKey ${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
                plugin.startRewardVideoAd()
            }
            // Returning to INITIALIZED right after starting lets the next loadAd go through at
            // once, and runs one that was asked for while the ad was loading or loaded.
            setState(State.INITIALIZED)
            if (toLoad) loadAd()
        }
    }

    /**
     * Start ad. When ad has not been loaded yet, starting runs after loading
     */
    public override fun startAd() {
        Logger.d("called")
        // An ad that is not yet loaded is started later from onLoad through toStart.
        if (!readyToStartAd()) {
            Logger.i("setting to execute start after loaded")
            toStart = true
            return
        }
        // An index past the end means the order is used up, so nothing can be shown.
        if (runCurrentPluginIndex >= runPlugins.size) {
            Logger.w("no more plugin. Please check server settings for placement key: $placementKey")
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            internalStartAd()
        }
    }

    /**
     * Required to call while onResume() of activity, paired with onPause(). This is for provider plugin
     */
    public override fun onResume() {
        Logger.d("called")
        // Forwards the resume only when a matching pause was sent and a current plugin exists.
        if (placementKey != null && runPaused && runCurrentPluginIndex < runPlugins.size) {
            var debugStr = ""
            debugStr += "runPlugins(${runPlugins.size}): "
            for (p in runPlugins) {
                debugStr += "[${p.networkName} ${p.providerPlacementId()}]"
            }
            debugStr += ", runCurrentPluginIndex: ${runCurrentPluginIndex}"
            Logger.d(debugStr)
            val currentPlugin = runPlugins[runCurrentPluginIndex]
            Logger.i("$placementKey ${currentPlugin.networkName} ${currentPlugin.providerPlacementId().substring(0, 4)}")
            currentPlugin.onResumeRewardVideoAd()
            runPaused = false
        }
    }

    /**
     * Required to call while onPause() of activity, paired with onResume(). This is for provider plugin
     */
    public override fun onPause() {
        Logger.d("called")
        // The pause reaches the plugin only if no pause is pending. runPaused then blocks a second
        // onPause until onResume.
        if (placementKey != null && !runPaused && runCurrentPluginIndex < runPlugins.size) {
            var debugStr = ""
            debugStr += "runPlugins(${runPlugins.size}): "
            for (p in runPlugins) {
                debugStr += "[${p.networkName} ${p.providerPlacementId()}]"
            }
            debugStr += ", runCurrentPluginIndex: ${runCurrentPluginIndex}"
            Logger.d(debugStr)
            val currentPlugin = runPlugins[runCurrentPluginIndex]
            Logger.i("$placementKey ${currentPlugin.networkName} ${currentPlugin.providerPlacementId().substring(0, 4)}")
            currentPlugin.onPauseRewardVideoAd()
            runPaused = true
        }
    }

    /**
     * Optional to call while onDestroy() of activity. This is for provider plugin
     */
    public override fun onDestroy() {
        Logger.d("called")
        var debugStr = ""
        debugStr += "runPlugins(${runPlugins.size}): "
        for (p in runPlugins) {
            debugStr += "[${p.networkName} ${p.providerPlacementId()}]"
        }
        debugStr += ", runCurrentPluginIndex: ${runCurrentPluginIndex}"
        Logger.d(debugStr)
        // getOrNull keeps this from failing when every plugin in the order has been used up or
        // runPlugins is empty.
        runPlugins.getOrNull(runCurrentPluginIndex)?.let { currentPlugin ->
            Logger.i("$placementKey ${currentPlugin.networkName} ${currentPlugin.providerPlacementId().substring(0, 4)}")
        }
        // Cleanup is left to the core, which is given this placement. Plugin objects are torn down
        // in release, not here.
        AddedCore.getInstance(appKey).registerDestroyedPlacement(this)
    }

    override fun release() {
        Logger.d("called")
        // Only plugins in the current order are destroyed. Clearing the list afterwards makes
        // loads return early until setup rebuilds it.
        for (p in runPlugins) {
            p.destroyRewardVideoAd()
        }
        runPlugins.clear()
    }

    override fun onRequest(plugin: AddedRewardVideoAdMediationPlugin) {
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
        // The provider's own request notice replaces the time taken in requestLoadingAd, so
        // records measure from this point.
        runRequestTime = System.currentTimeMillis()
    }

    override fun onLoad(plugin: AddedRewardVideoAdMediationPlugin) {
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
        // Marks the ad showable. A start deferred through toStart is performed now.
        setState(State.LOADED)
        Logger.d("toStart: $toStart")
        if (toStart) {
            toStart = false
            startAd()
        }
    }

    override fun onLoadFail(plugin: AddedRewardVideoAdMediationPlugin, errorCode: ErrorCode) {
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)} $errorCode")
        // The failed plugin is destroyed before moving on, so it sends no further callbacks.
        plugin.destroyRewardVideoAd()
        // Fails over to the next plugin in order. For example, with 3 plugins, failures move the
        // index 0 → 1 → 2 → 3, and at 3 the order is used up.
        runCurrentPluginIndex++
        var debugStr = ""
        debugStr += "runPlugins(${runPlugins.size}): "
        for (p in runPlugins) {
            debugStr += "[${p.networkName} ${p.providerPlacementId()}]"
        }
        debugStr += ", runCurrentPluginIndex: ${runCurrentPluginIndex}"
        Logger.d(debugStr)
        if (runCurrentPluginIndex >= runPlugins.size) {
            Logger.i("no more plugin")
            // Once every plugin has failed, reset rebuilds the plugins and asks the Mediator for a
            // new order. The state stays at INITIALIZED, and no load starts unless toLoad was set
            // again in the meantime.
            reset()
        } else {
            val nextPlugin = runPlugins[runCurrentPluginIndex]
            // The additionalInfo field is passed here; internalLoadAd filled it.
            nextPlugin.setupRewardVideoAd(context, this, additionalInfo)
            runRequestTime = System.currentTimeMillis()
            nextPlugin.loadRewardVideoAd()
        }
    }

    override fun onOpen(plugin: AddedRewardVideoAdMediationPlugin) {
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
        // The impression is recorded on a background coroutine, so the plugin callback returns
        // without waiting on storage.
        val requestTime = runRequestTime
        val pluginIndex = runCurrentPluginIndex
        CoroutineScope(Dispatchers.IO).launch {
            val dataReplacer = AddedCore.getInstance(appKey).dataReplacer
            val recorder = HistoryRecorder(dataReplacer)
            // The record carries the request time, the open time and pluginIndex. That
            // index gives how many plugins failed before this one opened.
            val record = ProviderEventRecordData(appKey, placementKey, plugin.providerPlacementId(), requestTime, System.currentTimeMillis(), pluginIndex)
            recorder.recordProviderImpression(record)
        }
    }

    override fun onOpenFail(plugin: AddedRewardVideoAdMediationPlugin, errorCode: ErrorCode) {
        Logger.w("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)} $errorCode")
    }

    override fun onClose(plugin: AddedRewardVideoAdMediationPlugin) {
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
    }

    override fun onImpression(plugin: AddedRewardVideoAdMediationPlugin) {
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
    }

    override fun onClick(plugin: AddedRewardVideoAdMediationPlugin) {
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
        val requestTime = runRequestTime
        val pluginIndex = runCurrentPluginIndex
        CoroutineScope(Dispatchers.IO).launch {
            val dataReplacer = AddedCore.getInstance(appKey).dataReplacer
            val recorder = HistoryRecorder(dataReplacer)
            // Same record shape as for an impression, with the click time as the event time.
            val record = ProviderEventRecordData(appKey, placementKey, plugin.providerPlacementId(), requestTime, System.currentTimeMillis(), pluginIndex)
            recorder.recordProviderClick(record)
        }
    }

    override fun onPlayComplete(plugin: AddedRewardVideoAdMediationPlugin) {
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
        // Forwards the completion back to the plugin so it can finish its own handling of the
        // watched video.
        plugin.onPlayCompleteRewardVideoAd()
    }
}
