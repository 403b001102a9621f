/*
 * Runs one interstitial video ad placement by trying provider plugins in a mediation-chosen order
 * until one loads, then showing it. Setup comes from the core's placement response, either
 * immediately or after the object is handed to the core. setup builds the plugin list by
 * reflection, asks Mediator for an order and moves the state to READY_TO_LOAD. loadAd, the plugin
 * callbacks and the start coroutine move the state through LOADING, LOADED and back to
 * READY_TO_LOAD. toLoad and toStart hold calls that arrive too early; they are replayed when setup
 * finishes or a load succeeds.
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
import biz.fenmeren.added.sdk.plugin.AddedInterstitialVideoAdMediationPlugin
import biz.fenmeren.added.sdk.plugin.AddedInterstitialVideoAdMediationPluginAdditionalInfo
import biz.fenmeren.added.sdk.plugin.ErrorCode
import biz.fenmeren.added.sdk.plugin.InterstitialVideoAdMediationAdapterEventListener
import biz.fenmeren.added.sdk.util.HistoryRecorder
import biz.fenmeren.added.sdk.util.ProviderEventRecordData
import biz.fenmeren.server.added.domain.model.util.makeMediationItems
import biz.fenmeren.server.added.domain.model.util.permutation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.lang.reflect.Constructor

class AddedInterstitialVideoAd(
    private val context: Context,
    private var appKey: String,
    private var placementKey: String,
) : Placement, InterstitialVideoAdMediationAdapterEventListener {
    /**
     * Lifecycle is CREATED until setup, READY_TO_LOAD after setup or after a show, LOADING while a
     * plugin request is out, and LOADED after a plugin's onLoad.
     */
    enum class State {
        CREATED,
        READY_TO_LOAD,
        LOADING,
        LOADED
    }

    interface EventListener {
        fun onInitialized()
        fun onAdLoaded()
        fun onAdLoadFailed(errorCode: ErrorCode)
        fun onAdOpened()
        fun onAdOpenFailed(errorCode: ErrorCode)
        fun onAdClosed()
        fun onAdClicked()
    }

    /**
     * Values from the latest setup; reset() replaces them by running setup again with the stored
     * placementResponse.
     */
    private var mediationStrategy: MediationStrategy? = null
    private var providerPlacements: List<ProviderPlacement>? = null
    private var mediation: List<MediationItem>? = null
    private var userProperty: UserProperty? = null
    private var additionalInfo: AddedInterstitialVideoAdMediationPluginAdditionalInfo? = null

    /**
     * All plugins created for the provider placements, in response order; runPlugins is built from
     * this list, so it must be filled first.
     */
    private val plugins = mutableListOf<AddedInterstitialVideoAdMediationPlugin>()
    /**
     * Set when loadAd or startAd arrives in the wrong state; setup consumes toLoad and onLoad
     * consumes toStart.
     */
    private var toLoad: Boolean = false
    private var toStart: Boolean = false
    private var state = State.CREATED

    private var placementResponse: PlacementResponse? = null

    /**
     * Makes onPause and onResume act once per transition; internalStartAd clears it before a show.
     */
    private var runPaused: Boolean = false
    /**
     * Plugins in mediation order; runCurrentPluginIndex points at the one being loaded or shown
     * and only moves forward until setup or internalLoadAd sets it to 0.
     */
    private val runPlugins = mutableListOf<AddedInterstitialVideoAdMediationPlugin>()
    private var runCurrentPluginIndex: Int = 0
    /**
     * Mediation index taken from the Mediator result in setupMediationByStrategy.
     */
    private var runMediationIndex: Int = 0
    /**
     * Start time for impression and click records, set when a request is sent or a plugin reports
     * onRequest.
     */
    private var runRequestTime: Long = 0

    private var eventListener: EventListener? = null

    fun setEventListener(listener: EventListener) {
        this.eventListener = listener
        // A setup that already ran, from init before any listener existed, is reported here.
        if (state != State.CREATED) listener.onInitialized()
    }

    init {
        initialize(appKey, placementKey)
    }

    /**
     * Called from init. When the core is not initialized yet the object is passed to
     * addPlacementToSetup instead of being set up here; an unknown placement key logs an error and
     * leaves the state at CREATED.
     */
    override fun initialize(appKey: String, placementKey: String) {
        Logger.d("called")
        val core = AddedCore.getInstance(appKey)
        core.registerPlacement(this)
        Logger.d("setting ${appKey} ${placementKey} as placement")
        if (core.isInitialized) {
            val placementInfo = core.initResponse.placements.firstOrNull{ it.key == placementKey}
            placementInfo?.let {
                Logger.d("setup ${appKey} ${placementKey} as placement")
                setup(it)
            } ?: run {
                Logger.e("Placement key ${placementKey} is not found in init response")
                return
            }
        } else {
            Logger.d("adding ${appKey} ${placementKey} as placement to setup")
            core.addPlacementToSetup(this)
        }
    }

    /**
     * Rebuilds plugins and mediation order from the stored response, which also returns the state
     * to READY_TO_LOAD; nothing happens before the first setup.
     */
    private fun reset() {
        Logger.d("called")
        placementResponse?.let { setup(it) }
    }

    /**
     * Runs in the order customization, provider placements, strategy check, mediation items,
     * plugins and order, onInitialized, then a pending load; loadAd only proceeds once
     * setupMediation has set READY_TO_LOAD.
     */
    override fun setup(placementResponse: PlacementResponse) {
        Logger.d("called")
        this.placementResponse = placementResponse

        placementResponse.placementCustomizations?.let {
            setCustomization(it)
        }

        val providerPlacements: List<ProviderPlacement> = placementResponse.providerPlacements.map {
            ProviderPlacement(
                key = it.key,
                providerNameKey = it.providerNameKey,
                providerName = it.providerName,
                providerAppKey = it.providerAppKey,
                providerPlacementId = it.providerPlacementId
            )
        }

        val permutations = permutation(providerPlacements)

        // An out-of-range strategy falls back to WATERFALL; for example -1, or a value equal to
        // the number of enum entries.
        val mediationStrategy: MediationStrategy = if (placementResponse.mediationStrategy < 0 || placementResponse.mediationStrategy >= MediationStrategy.entries.size) {
            Logger.i("placement key ${placementKey} has invalid mediation strategy. setting as default")
            MediationStrategy.WATERFALL
        } else if (placementResponse.mediationStrategy == MediationStrategy.PERMUTATIONS.ordinal && placementResponse.mediationData.size != permutations.size
            ||
            placementResponse.mediationStrategy == MediationStrategy.WEIGHTED_ROUND_ROBIN.ordinal && placementResponse.mediationData.size != providerPlacements.size) {
            Logger.i("placement key ${placementKey} has invalid mediation data. setting as default")
            MediationStrategy.WATERFALL
        } else {
            MediationStrategy.entries[placementResponse.mediationStrategy]
        }

        val mediation = makeMediationItems(
            mediationStrategy,
            providerPlacements,
            placementResponse.mediationData
        )

        setupMediation(mediationStrategy = mediationStrategy,
            providerPlacements = providerPlacements,
            mediation = mediation
        )

        // The listener hears onInitialized on every setup, including the rebuild after all plugins
        // fail.
        eventListener?.onInitialized()

        Logger.d("toLoad: $toLoad")
        // Replays a loadAd that came in before setup; the flag is cleared first so it runs once.
        if (toLoad) {
            toLoad = false
            loadAd()
        }
    }

    private fun setupMediation(mediationStrategy: MediationStrategy,
                               providerPlacements: List<ProviderPlacement>,
                               mediation: List<MediationItem>) {
        Logger.d("called")

        // Must come before setupMediationByStrategy, which matches the order against this plugin
        // list.
        setupProviderPlacementPlugins(providerPlacements)

        setupMediationByStrategy(
            mediationStrategy = mediationStrategy,
            plugins = plugins,
            mediation = mediation)

        // Set last, so loadAd cannot start before runPlugins exists.
        setState(State.READY_TO_LOAD)
    }

    private fun setCustomization(customizationString: String) {
        Logger.d("called")
        // Stored here and reused by internalLoadAd, which adds the user properties to this same
        // object.
        additionalInfo = AddedInterstitialVideoAdMediationPluginAdditionalInfo(customizationString)
    }

    private fun setupMediationByStrategy(mediationStrategy: MediationStrategy,
                                         plugins: List<AddedInterstitialVideoAdMediationPlugin>,
                                         mediation: List<MediationItem>) {
        Logger.d("called")

        this.mediationStrategy = mediationStrategy
        this.mediation = mediation

        // A new Mediator is made on every setup, so each reset can pick a fresh order.
        val mediator = Mediator(mediationStrategy, mediation)
        val mediationResult = mediator.getMediationResult()

        runMediationIndex = mediationResult.mediationIndex
        runPlugins.clear()
        // Keys with no matching plugin are dropped: if two of three keys have no plugin,
        // runPlugins has one entry, and with none loadAd reports NO_PLUGIN.
        for (item in mediationResult.mediationItem.orderOfProviderPlacementKeys) {

            val plugin = plugins.find { it.providerPlacementId() == item.providerPlacementId }
            plugin?.let {
                runPlugins.add(it)
            }
        }
        runCurrentPluginIndex = 0

        val debugStr = StringBuilder()
        debugStr.append("runPlugins(${runPlugins.size}): ")
        runPlugins.forEach {
            debugStr.append("[${it.networkName} ${it.providerPlacementId()}]")
        }
        debugStr.append(", runCurrentPluginIndex: ${runCurrentPluginIndex}")
        Logger.d(debugStr.toString())

    }

    // Provider plugins are optional dependencies and are loaded by reflection
    private fun setupProviderPlacementPlugins(providerPlacements: List<ProviderPlacement>) {
        Logger.d("called")

        this.providerPlacements = providerPlacements
        // Cleared so a repeated setup does not keep plugins from the previous response.
        plugins.clear()
        this.providerPlacements?.forEach {
            try {
                // Only the one provider key handled here creates a plugin, through a (String,
                // String) constructor given the provider app key and placement id; other keys give
                // null and are skipped.
                val plugin = when (it.providerNameKey) {
                    ADPOPCORN_PROVIDER_NAME -> {
                        val classOfPlugin = Class.forName("biz.fenmeren.added.sdk.plugin.adpopcorn.AddedInterstitialVideoAdMediationPluginAdPopcorn")
                        val constructor: Constructor<*> = classOfPlugin.getConstructor(String::class.java,String::class.java)
                        (constructor.newInstance(it.providerAppKey,it.providerPlacementId)) as AddedInterstitialVideoAdMediationPlugin
                    }
                    else -> null
                }

                plugin?.let {
                    plugins.add(plugin)
                }
                Logger.i("${it.providerName} ${it.providerPlacementId.substring(0, 4)} plugin is set")
            }
            catch (e: ClassNotFoundException) {
                val pluginName = when (it.providerNameKey) {
                    ADPOPCORN_PROVIDER_NAME -> "AdPopcorn"
                    else -> "Unknown"
                }
                Logger.e("need to add ${pluginName} plugin: ${e}")
            }
            catch (e: Throwable) {
                Logger.e(e.stackTraceToString())
            }
        }
    }

    override fun getAppKey(): String {
        return appKey
    }

    override fun getPlacementKey(): String {
        return placementKey
    }

    override fun setUserProperty(userProperty: UserProperty) {
        Logger.d("called")
        this.userProperty = userProperty
    }

    override fun getUserProperty(): UserProperty? {
        return userProperty
    }

    private fun setState(state: State) {
        Logger.d("status: ${this.state} => ${state}")
        this.state = state
    }

    /**
     * Loading is allowed only in READY_TO_LOAD; CREATED, LOADING and LOADED all defer the request
     * through toLoad.
     */
    private fun readyToLoadAd(): Boolean {
        return state == State.READY_TO_LOAD
    }

    private fun readyToStartAd(): Boolean {
        return state == State.LOADED
    }

    private fun currentlyLoadingAd(): Boolean {
        return state == State.LOADING
    }

    /**
     * Checks for an empty runPlugins before the LOADING guard, so an empty list reports NO_PLUGIN
     * even when it is called twice.
     */
    private fun internalLoadAd() {
        Logger.d("called")

        toLoad = false

        if (runPlugins.size == 0) {
            Logger.w("no plugin. Please check server settings for placement key: ${placementKey}")
            eventListener?.onAdLoadFailed(ErrorCode.NO_PLUGIN)
            return
        }

        if (currentlyLoadingAd()) {
            Logger.i("already loading ad")
            return
        }

        setState(State.LOADING)

        // With no customization a new empty info object is made and stored; the stored one gets
        // the user values.
        val additionalInfo = this.additionalInfo ?: AddedInterstitialVideoAdMediationPluginAdditionalInfo("").also { this.additionalInfo = it }
        // Only non-null user fields are added; a UserProperty with just a country adds
        // USER_COUNTRY alone.
        this.userProperty?.let {
            it.userId?.let {
                additionalInfo.put(AddedAdMediationPluginAdditionalInfoKey.USER_ID,it)
            }
            it.country?.let {
                additionalInfo.put(AddedAdMediationPluginAdditionalInfoKey.USER_COUNTRY,it)
            }
            it.gender?.let {
                additionalInfo.put(AddedAdMediationPluginAdditionalInfoKey.USER_GENDER,it)
            }
            it.language?.let {
                additionalInfo.put(AddedAdMediationPluginAdditionalInfoKey.USER_LANGUAGE,it)
            }
            it.yearOfBirth?.let {
                additionalInfo.put(AddedAdMediationPluginAdditionalInfoKey.USER_YEAR_OF_BIRTH,it)
            }
        }

        // Each load starts again from the first plugin in mediation order.
        runCurrentPluginIndex = 0
        val debugStr = StringBuilder()
        debugStr.append("runPlugins(${runPlugins.size}): ")
        runPlugins.forEach {
            debugStr.append("[${it.networkName} ${it.providerPlacementId()}]")
        }
        debugStr.append(", runCurrentPluginIndex: ${runCurrentPluginIndex}")
        Logger.d(debugStr.toString())

        requestLoadingAd(runPlugins, runCurrentPluginIndex, additionalInfo)
    }

    override fun loadAd() {
        Logger.d("called")
        Logger.d("status: $state")

        if (!readyToLoadAd()) {
            Logger.i("setting to execute load after initialized")
            toLoad = true
            return
        }
        internalLoadAd()
    }

    /**
     * Used for the first plugin only; later plugins are requested from onLoadFail.
     */
    private fun requestLoadingAd(plugins: List<AddedInterstitialVideoAdMediationPlugin>,
                                 index: Int,
                                 additionalInfo: AddedInterstitialVideoAdMediationPluginAdditionalInfo) {
        Logger.d("called")

        val plugin = plugins[index]

        // The plugin is given this object as listener, so its results come back through onLoad,
        // onLoadFail and the other callbacks below.
        plugin.setupInterstitialVideoAd(context, this, additionalInfo)
        // Set before the request so onOpen and onClick can measure from it.
        runRequestTime = System.currentTimeMillis()
        Logger.i("${placementKey} ${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
        plugin.loadInterstitialVideoAd()
    }

    /**
     * Runs in its own main-thread coroutine, with the plugin callbacks, and suspends while it waits.
     */
    private fun internalStartAd() {
        Logger.d("called")

        toStart = false

        runPaused = false

        CoroutineScope(Dispatchers.Main).launch {
            while (true) {
                // Waits while a plugin is still in range and nothing is loaded. When LOADING it
                // waits twice per round, about 2 seconds; otherwise it calls loadAd, which loads
                // now in READY_TO_LOAD or sets toLoad.
                if (runCurrentPluginIndex < runPlugins.size && !readyToStartAd()) {
                    if (currentlyLoadingAd()) {
                        Logger.i("waiting for loading ad")
                        delay(1000)
                    } else {
                        Logger.i("need to load ad")
                        loadAd()
                    }
                } else {
                    break
                }

                delay(1000)
            }

            val debugStr = StringBuilder()
            debugStr.append("runPlugins(${runPlugins.size}): ")
            runPlugins.forEach {
                debugStr.append("[${it.networkName} ${it.providerPlacementId()}]")
            }
            debugStr.append(", runCurrentPluginIndex: ${runCurrentPluginIndex}")
            Logger.d(debugStr.toString())

            // The loop can end with every plugin failed; then nothing is shown and only the state
            // changes.
            if (runCurrentPluginIndex < runPlugins.size) {
                val plugin = runPlugins[runCurrentPluginIndex]
                Logger.i("${placementKey} ${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
                plugin.startInterstitialVideoAd()
            }

            // Set after the show so the next loadAd can start a new round; one asked for while
            // the ad was loading or loaded runs now.
            setState(State.READY_TO_LOAD)
            if (toLoad) loadAd()
        }
    }

    /**
     * Before LOADED the call is held in toStart and replayed by onLoad.
     */
    override fun startAd() {
        Logger.d("called")

        if (!readyToStartAd()) {
            Logger.i("setting to execute start after loaded")
            toStart = true
            return
        }

        if (runPlugins.size == 0) {
            Logger.w("no plugin. Please check server settings for placement key: ${placementKey}")
            eventListener?.onAdLoadFailed(ErrorCode.NO_PLUGIN)
            return
        }

        // An index past the end means every plugin in this round has failed.
        if (runCurrentPluginIndex >= runPlugins.size) {
            Logger.w("no more plugin. Please check server settings for placement key: ${placementKey}")
            return
        }

        // This coroutine only launches internalStartAd's own coroutine, so the method returns at
        // once.
        CoroutineScope(Dispatchers.Main).launch {
            internalStartAd()
        }
    }

    override fun onResume() {
        Logger.d("called")

        // Only forwards a resume after a pause was forwarded, and only to the plugin at the
        // current index.
        if (runPaused) {
            val debugStr = StringBuilder()
            debugStr.append("runPlugins(${runPlugins.size}): ")
            runPlugins.forEach {
                debugStr.append("[${it.networkName} ${it.providerPlacementId()}]")
            }
            debugStr.append(", runCurrentPluginIndex: ${runCurrentPluginIndex}")
            Logger.d(debugStr.toString())

            runPlugins.getOrNull(runCurrentPluginIndex)?.let { plugin ->
                Logger.i("${placementKey} ${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
                plugin.onResumeInterstitialVideoAd()
            }
            runPaused = false
        }
    }

    override fun onPause() {
        Logger.d("called")

        // Repeated onPause calls reach the plugin once until onResume or a new show clears
        // runPaused.
        if (!runPaused) {
            val debugStr = StringBuilder()
            debugStr.append("runPlugins(${runPlugins.size}): ")
            runPlugins.forEach {
                debugStr.append("[${it.networkName} ${it.providerPlacementId()}]")
            }
            debugStr.append(", runCurrentPluginIndex: ${runCurrentPluginIndex}")
            Logger.d(debugStr.toString())

            runPlugins.getOrNull(runCurrentPluginIndex)?.let { plugin ->
                Logger.i("${placementKey} ${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
                plugin.onPauseInterstitialVideoAd()
            }
            runPaused = true
        }
    }

    /**
     * Reports this placement to the core as destroyed; plugins are destroyed separately in
     * release.
     */
    override fun onDestroy() {
        Logger.d("called")

        val debugStr = StringBuilder()
        debugStr.append("runPlugins(${runPlugins.size}): ")
        runPlugins.forEach {
            debugStr.append("[${it.networkName} ${it.providerPlacementId()}]")
        }
        debugStr.append(", runCurrentPluginIndex: ${runCurrentPluginIndex}")
        Logger.d(debugStr.toString())

        runPlugins.getOrNull(runCurrentPluginIndex)?.let { plugin ->
            Logger.i("${placementKey} ${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
        }
        AddedCore.getInstance(appKey).registerDestroyedPlacement(this)
    }

    /**
     * Destroys only the ordered plugins and empties runPlugins, so later loads report NO_PLUGIN
     * until setup rebuilds it.
     */
    override fun release() {
        Logger.d("called")

        runPlugins.forEach {
            it.destroyInterstitialVideoAd()
        }
        runPlugins.clear()
    }

    /**
     * Moves the measuring start to when the plugin says it sent its request.
     */
    override fun onRequest(plugin: AddedInterstitialVideoAdMediationPlugin) {
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
        runRequestTime = System.currentTimeMillis()
    }

    /**
     * Marks LOADED, which ends the wait loop in internalStartAd, then replays a startAd held in
     * toStart.
     */
    override fun onLoad(plugin: AddedInterstitialVideoAdMediationPlugin) {
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")

        setState(State.LOADED)

        eventListener?.onAdLoaded()

        Logger.d("toStart: $toStart")
        if (toStart) {
            toStart = false

            startAd()
        }
    }

    /**
     * Moves down the waterfall: the failed plugin is destroyed, the index moves on and the next
     * plugin is requested.
     */
    override fun onLoadFail(
        plugin: AddedInterstitialVideoAdMediationPlugin,
        errorCode: ErrorCode
    ) {
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)} ${errorCode}")
        plugin.destroyInterstitialVideoAd()
        ++runCurrentPluginIndex

        val debugStr = StringBuilder()
        debugStr.append("runPlugins(${runPlugins.size}): ")
        runPlugins.forEach {
            debugStr.append("[${it.networkName} ${it.providerPlacementId()}]")
        }
        debugStr.append(", runCurrentPluginIndex: ${runCurrentPluginIndex}")
        Logger.d(debugStr.toString())

        // With 3 plugins that all fail, the index reaches 3, the listener gets the third plugin's
        // error code and reset rebuilds everything to READY_TO_LOAD.
        if (runCurrentPluginIndex >= runPlugins.size) {
            Logger.i("no more plugin")
            eventListener?.onAdLoadFailed(errorCode)
            reset()
        } else {
            val plugin = runPlugins[runCurrentPluginIndex]
            // Later plugins get the stored additionalInfo field, which internalLoadAd filled.
            plugin.setupInterstitialVideoAd(context, this, additionalInfo)
            runRequestTime = System.currentTimeMillis()
            plugin.loadInterstitialVideoAd()
        }
    }

    /**
     * Notifies the listener first, then writes an impression record in the background.
     */
    override fun onOpen(plugin: AddedInterstitialVideoAdMediationPlugin) {
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")

        eventListener?.onAdOpened()

        val requestTime = runRequestTime
        val pluginIndex = runCurrentPluginIndex
        CoroutineScope(Dispatchers.IO).launch {
            val core = AddedCore.getInstance(appKey)
            val recorder = HistoryRecorder(core.dataReplacer)
            val data = ProviderEventRecordData(
                appKey = appKey,
                placementKey = placementKey,
                providerPlacementId = plugin.providerPlacementId(),
                startRequestTime = requestTime,
                loadImpressTimestamp = System.currentTimeMillis(),
                index = pluginIndex
            )
            recorder.recordProviderImpression(data)
        }
    }

    /**
     * Only reports to the listener; state and index are left as they are.
     */
    override fun onOpenFail(
        plugin: AddedInterstitialVideoAdMediationPlugin,
        errorCode: ErrorCode
    ) {
        Logger.w("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)} ${errorCode}")

        eventListener?.onAdOpenFailed(errorCode)
    }

    override fun onClose(plugin: AddedInterstitialVideoAdMediationPlugin) {
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")

        eventListener?.onAdClosed()
    }

    /**
     * Only logged; the impression record is written in onOpen.
     */
    override fun onImpression(plugin: AddedInterstitialVideoAdMediationPlugin) {
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
    }

    override fun onClick(plugin: AddedInterstitialVideoAdMediationPlugin) {
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")

        // The click record uses the same time span and rank as the impression; the listener is
        // called without waiting for the record.
        val requestTime = runRequestTime
        val pluginIndex = runCurrentPluginIndex
        CoroutineScope(Dispatchers.IO).launch {
            val core = AddedCore.getInstance(appKey)
            val recorder = HistoryRecorder(core.dataReplacer)
            val data = ProviderEventRecordData(
                appKey = appKey,
                placementKey = placementKey,
                providerPlacementId = plugin.providerPlacementId(),
                startRequestTime = requestTime,
                loadImpressTimestamp = System.currentTimeMillis(),
                index = pluginIndex
            )
            recorder.recordProviderClick(data)
        }

        eventListener?.onAdClicked()
    }
}
