/*
 * Runs a banner ad placement as a LinearLayout: once an app key and placement key are known, it
 * reads the server's placement description, builds one plugin per provider placement, and orders
 * them through a mediation strategy. Control flows from initialize to either an immediate setup or
 * a deferred one queued with the core, then through internalSetup and setupMediation to
 * READY_TO_LOAD. startAd asks the first plugin in runPlugins for a banner, and each onLoadFail
 * moves on to the next plugin until one loads or the list runs out. The toStart flag keeps a start
 * request made too early. Impressions and clicks are recorded on a background coroutine and
 * forwarded to the EventListener.
 */
package biz.fenmeren.added.sdk.ad

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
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
import biz.fenmeren.added.sdk.plugin.AddedBannerAdMediationPlugin
import biz.fenmeren.added.sdk.plugin.AddedBannerAdMediationPluginAdditionalInfo
import biz.fenmeren.added.sdk.plugin.AddedBannerAdSize
import biz.fenmeren.added.sdk.plugin.BannerAdMediationAdapterEventListener
import biz.fenmeren.added.sdk.plugin.ErrorCode
import biz.fenmeren.added.sdk.util.HistoryRecorder
import biz.fenmeren.added.sdk.util.ProviderEventRecordData
import biz.fenmeren.server.added.domain.model.util.makeMediationItems
import biz.fenmeren.server.added.domain.model.util.permutation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Acts as its own Placement for the core and as the adapter event listener, so plugin callbacks
 * arrive in the overrides below and act on the shared run fields.
 */
class AddedBannerVideoAdView : LinearLayout, Placement, BannerAdMediationAdapterEventListener {
    private val context: Context

    /**
     * Set from XML attributes or initialize; onDestroy returns early while either key is null, and
     * the impression and click records dereference both.
     */
    private var appKey: String? = null
    private var placementKey: String? = null

    /**
     * Chosen in internalSetup; requestLoadingAd and onLoadFail dereference it with !!, so no
     * plugin may be started before setup has run.
     */
    private var bannerAdSize: AddedBannerAdSize? = null
    private var mediationStrategy: MediationStrategy? = null
    private var providerPlacements: List<ProviderPlacement>? = null
    /**
     * Last strategy, provider placements and mediation items applied by a setup.
     */
    private var mediation: List<MediationItem>? = null

    private var userProperty: UserProperty? = null

    /**
     * Built from the server's customization string; stays null when the response has none, and
     * internalStartAd then substitutes an empty one.
     */
    private var additionalInfo: AddedBannerAdMediationPluginAdditionalInfo? = null

    /**
     * Every plugin that could be instantiated for the placement's providers, in server order;
     * runPlugins is the subset reordered by the mediation result.
     */
    private val plugins: MutableList<AddedBannerAdMediationPlugin> = mutableListOf()

    /**
     * Remembers a startAd call made before setup finished; internalSetup and onLoad consume it by
     * clearing it first and then calling startAd.
     */
    private var toStart = false

    /**
     * CREATED until setup, READY_TO_LOAD once mediation is built, LOADING while a plugin request
     * is in flight, LOADED after a plugin reports onLoad. startAd accepts READY_TO_LOAD and
     * LOADED, and internalStartAd refuses to start again while LOADING.
     */
    enum class State {
        CREATED,
        READY_TO_LOAD,
        LOADING,
        LOADED,
    }
    private var state = State.CREATED

    /**
     * Kept so reset can rerun the whole setup with the same server data after a stop or after
     * every plugin has failed.
     */
    private var placementResponse: PlacementResponse? = null

    /**
     * True between onPause and onResume, so repeated pause or resume calls reach the current
     * plugin only once each.
     */
    private var runPaused = false
    private var runPlugins: MutableList<AddedBannerAdMediationPlugin> = mutableListOf()
    /**
     * Position in runPlugins of the plugin now loading or showing; set to zero by each mediation
     * setup and each start, and raised by one on every onLoadFail.
     */
    private var runCurrentPluginIndex = 0
    /**
     * Index of the mediation item the Mediator chose for this run.
     */
    private var runMediationIndex = 0
    /**
     * Millisecond timestamp of the latest plugin request, refreshed by requestLoadingAd,
     * onLoadFail and onRequest; impression and click records send it with the event time.
     */
    private var runRequestTime = 0L

    /**
     * Interface definition for a callback to be invoked when placement initialized or ad started, stopped or clicked
     * via [AddedBannerVideoAdView].
     */
    interface EventListener {
        /**
         * Called when placement initialized.
         */
        fun onInitialized()

        /**
         * Called when banner ad started.
         */
        fun onAdStarted()

        /**
         * Called when banner ad start failed.
         * @param errorCode The error code.
         */
        fun onAdStartFailed(errorCode: ErrorCode)

        /**
         * Called when banner ad stopped.
         */
        fun onAdStopped()

        /**
         * Called when clicked.
         */
        fun onAdClicked()
    }
    /**
     * Notifications are skipped while this is null. The XML constructor may call initialize before
     * any setter can run, so onInitialized from that path never reaches a listener.
     */
    private var eventListener: EventListener? = null

    /**
     * Sets the listener to be notified when placement initialized or ad started, stopped or clicked.
     */
    fun setEventListener(listener: EventListener) {
        eventListener = listener
    }

    /**
     * Reads appKey and placementKey as custom XML attributes. initialize runs only when both are
     * present; with one of them, it is stored and the caller must call initialize. With a null
     * attribute set only context is assigned.
     */
    constructor(
        context: Context, attributeSet: AttributeSet? = null,
    ) : super(context, attributeSet) {
        Logger.d("called")

        // This context is the one handed to every plugin's setupBannerAd.
        this.context = context
        val propAppKey = attributeSet?.getAttributeValue("http://schemas.android.com/apk/res-auto", "appKey")
        val propPlacementKey = attributeSet?.getAttributeValue("http://schemas.android.com/apk/res-auto", "placementKey")
        Logger.d("appKey: $propAppKey, placementKey: $propPlacementKey")
        if (propAppKey != null || propPlacementKey != null) {
            if (propAppKey != null) {
                this.appKey = propAppKey
            }
            if (propPlacementKey != null) {
                this.placementKey = propPlacementKey
            }
            if (this.appKey != null && this.placementKey != null) {
                initialize(this.appKey!!, this.placementKey!!)
            } else {
                Logger.d("appKey or placementKey is null. Please set appKey and placementKey in XML or call initialize method manually.")
            }
        }
    }

    /**
     * Init banner ad.
     * this function is not required if appKey and placementKey is set in XML
     */
    constructor(context: Context, appKey: String, placementKey: String) : this(
        context, null,
    ) {
        Logger.d("called")

        // The delegated constructor skipped initialization because its attribute set was null, so
        // initialize runs exactly once here.
        initialize(appKey, placementKey)
    }

    /**
     * onInitialized fires right after the keys are recorded, also when setup was deferred to the
     * core or the placement key was not found.
     */
    override fun initialize(appKey: String, placementKey: String) {
        Logger.d("called")

        internalInitialize(appKey, placementKey)
        eventListener?.onInitialized()
    }

    private fun internalInitialize(appKey: String, placementKey: String) {
        Logger.d("called")

        this.appKey = appKey
        this.placementKey = placementKey

        // If the core already has its init response, the matching placement is set up now;
        // otherwise this view is queued through addPlacementToSetup, and setup is the Placement
        // method for configuring it later.
        val core = AddedCore.getInstance(appKey)
        core.registerPlacement(this)
        Logger.d("setting $appKey $placementKey as placement")
        if (core.isInitialized) {
            // setup placement here
            val placementInfo = core.initResponse.placements.firstOrNull { it.key == placementKey }
            // An unknown placement key leaves the state at CREATED, so a later startAd only sets
            // toStart.
            if (placementInfo == null) {
                Logger.e("Placement key $placementKey is not found in init response")
                return
            }
            Logger.d("setup $appKey $placementKey as placement")
            setup(placementInfo)
        } else {
            // add to setup list
            Logger.d("adding $appKey $placementKey as placement to setup")
            core.addPlacementToSetup(this)
        }
    }

    /**
     * Does nothing before the first setup. Afterwards it rebuilds size, customization, plugins and
     * mediation from the stored response, returns to READY_TO_LOAD, and starts again if toStart is
     * set.
     */
    private fun reset() {
        Logger.d("called")
        placementResponse?.let {
            internalSetup(it)
        }
    }

    override fun setup(placementResponse: PlacementResponse) {
        Logger.d("called")

        internalSetup(placementResponse)
    }

    /**
     * Order matters: size and customization are set before any plugin can start, and toStart is
     * checked last because startAd needs the READY_TO_LOAD state set by setupMediation.
     */
    private fun internalSetup(placementResponse: PlacementResponse) {
        Logger.d("called")

        this.placementResponse = placementResponse

        // Unknown or missing size names fall back to 320x50, so a banner size is always set once
        // setup has run.
        val bannerAdSize = when (placementResponse.adSizeType) {
            "BannerFixed300x250" -> AddedBannerAdSize.FIXED_300_250
            "BannerFixed320x100" -> AddedBannerAdSize.FIXED_320_100
            "BannerFixed320x50" -> AddedBannerAdSize.FIXED_320_50
            "BannerDynamic" -> AddedBannerAdSize.DYNAMIC
            else -> AddedBannerAdSize.FIXED_320_50
        }

        setBannerAdSize(bannerAdSize)

        placementResponse.placementCustomizations?.let {
            setCustomization(it)
        }

        val providerPlacements = placementResponse.providerPlacements.map { e ->
            ProviderPlacement(
                e.key, e.providerNameKey, e.providerName, e.providerAppKey, e.providerPlacementId
            )
        }

        // Only the size of this list is used here, to check that PERMUTATIONS data has one entry
        // per element of it.
        val allProviderPlacementPermutations = permutation(providerPlacements)
        // The server sends the strategy as an ordinal. An out-of-range ordinal, PERMUTATIONS data
        // whose count differs from the permutation count, or WEIGHTED_ROUND_ROBIN data whose count
        // differs from the provider count all fall back to WATERFALL. For example, two provider
        // placements under WEIGHTED_ROUND_ROBIN need exactly two mediationData entries.
        val mediationStrategy =
            if (placementResponse.mediationStrategy < 0 || placementResponse.mediationStrategy >= MediationStrategy.entries.size) {
                Logger.i("placement key $placementKey has invalid mediation strategy. setting as default")
                MediationStrategy.WATERFALL
            } else if (placementResponse.mediationStrategy == MediationStrategy.PERMUTATIONS.ordinal && placementResponse.mediationData.size != allProviderPlacementPermutations.size) {
                Logger.i("placement key $placementKey has invalid mediation data. setting as default")
                MediationStrategy.WATERFALL
            } else if (placementResponse.mediationStrategy == MediationStrategy.WEIGHTED_ROUND_ROBIN.ordinal && placementResponse.mediationData.size != providerPlacements.size) {
                Logger.i("placement key $placementKey has invalid mediation data. setting as default")
                MediationStrategy.WATERFALL
            } else {
                MediationStrategy.entries[placementResponse.mediationStrategy]
            }
        val mediationItems = makeMediationItems(
            mediationStrategy, providerPlacements, placementResponse.mediationData
        )

        setupMediation(mediationStrategy, providerPlacements, mediationItems)

        Logger.d("toStart: $toStart")
        // Cleared before startAd so the nested call cannot loop back into this branch.
        if (toStart) {
            toStart = false
            startAd()
        }
    }

    /**
     * Plugins must be built before the strategy is applied, because runPlugins is picked out of
     * plugins by providerPlacementId.
     */
    private fun setupMediation(
        mediationStrategy: MediationStrategy,
        providerPlacements: List<ProviderPlacement>,
        mediation: List<MediationItem>,
    ) {
        Logger.d("called")

        setupProviderPlacementPlugins(providerPlacements)
        setupMediationByStrategy(mediationStrategy, plugins, mediation)

        setState(State.READY_TO_LOAD)
    }

    private fun setBannerAdSize(size: AddedBannerAdSize) {
        Logger.d("called")

        bannerAdSize = size
    }

    private fun setCustomization(customizationString: String) {
        Logger.d("called")

        additionalInfo = AddedBannerAdMediationPluginAdditionalInfo(customizationString)
    }

    /**
     * The Mediator picks one mediation item, and its order of provider placement keys becomes
     * runPlugins. Keys with no instantiated plugin are skipped, so runPlugins can be shorter than
     * the item, or empty when no plugin class is available. The plugins parameter hides the field
     * of the same name.
     */
    private fun setupMediationByStrategy(
        mediationStrategy: MediationStrategy,
        plugins: List<AddedBannerAdMediationPlugin>,
        mediation: List<MediationItem>,
    ) {
        Logger.d("called")

        this.mediationStrategy = mediationStrategy
        this.mediation = mediation

        val mediator = Mediator(mediationStrategy, mediation)
        val result = mediator.getMediationResult()

        runMediationIndex = result.mediationIndex
        runPlugins.clear()
        result.mediationItem.orderOfProviderPlacementKeys.forEach { providerPlacement ->
            plugins.find { it.providerPlacementId() == providerPlacement.providerPlacementId }
                ?.let {
                    runPlugins.add(it)
                }
        }
        runCurrentPluginIndex = 0

        var debugStr = StringBuilder()
        debugStr.append("runPlugins(${runPlugins.size}): ")
        runPlugins.forEach { plugin ->
            debugStr.append("[${plugin.networkName} ${plugin.providerPlacementId()}]")
        }
        debugStr.append(", runCurrentPluginIndex: $runCurrentPluginIndex")
        Logger.d(debugStr.toString())
    }

    /**
     * Clears and rebuilds plugins on every setup. A provider placement gets a plugin only when its
     * provider key is known and its class can be loaded; unknown keys give null and are skipped,
     * and load or construction errors are logged before the loop continues with the next provider.
     */
    private fun setupProviderPlacementPlugins(providerPlacements: List<ProviderPlacement>) {
        Logger.d("called")

        this.providerPlacements = providerPlacements
        plugins.clear()

        providerPlacements.forEach { providerPlacement ->
            try {
                // plugins are loaded by reflection so that their modules stay optional
                val plugin: AddedBannerAdMediationPlugin? = when (providerPlacement.providerNameKey) {
                    // The plugin class needs a constructor taking two strings: the provider app
                    // key, then the provider placement id.
                    ADPOPCORN_PROVIDER_NAME -> Class.forName("biz.fenmeren.added.sdk.plugin.adpopcorn.AddedBannerAdMediationPluginAdPopcorn").getConstructor(
                        String::class.java, String::class.java
                    ).newInstance(
                        providerPlacement.providerAppKey,
                        providerPlacement.providerPlacementId
                    ) as AddedBannerAdMediationPlugin

                    else -> null
                }

                if (plugin != null) {
                    plugins.add(plugin)
                }
                // Logs only the first four characters of the placement id; this line also runs
                // when no plugin was created.
                Logger.i("${providerPlacement.providerName} ${providerPlacement.providerPlacementId.substring(0, 4)} plugin is set")
            } catch (e: ClassNotFoundException) {
                val pluginName = when (providerPlacement.providerNameKey) {
                    ADPOPCORN_PROVIDER_NAME -> "AdPopcorn"
                    else -> "Unknown"
                }
                Logger.e("need to add $pluginName plugin: $e")
                return@forEach
            } catch (e: Throwable) {
                Logger.e(e.stackTraceToString())
                return@forEach
            }
        }
    }

    override fun getAppKey(): String? {
        return appKey
    }

    override fun getPlacementKey(): String? {
        return placementKey
    }

    override fun setUserProperty(userProperty: UserProperty) {
        Logger.d("called")

        this.userProperty = userProperty
    }

    override fun getUserProperty(): UserProperty? {
        return userProperty
    }

    private fun setState(newState: State) {
        Logger.d("status: $state => $newState")
        state = newState
    }

    /**
     * LOADED counts too, so startAd can be called again after a banner has loaded.
     */
    private fun readyToLoadAd(): Boolean {
        return state == State.READY_TO_LOAD || state == State.LOADED
    }

    private fun readyToStartAd(): Boolean {
        return state == State.LOADED
    }

    private fun currentlyLoadingAd(): Boolean {
        return state == State.LOADING
    }

    /**
     * Sets LOADING before calling the plugin, so a second start is refused until onLoad or a reset
     * changes the state.
     */
    private fun internalStartAd() {
        Logger.d("called")

        if (runPlugins.size == 0) {
            Logger.w("no plugin. Please check server settings for placement key: ${placementKey}")
            return
        }

        if (currentlyLoadingAd()) {
            Logger.i("already loading ad")
            return
        }

        setState(State.LOADING)

        // The user properties are written into the view's own additionalInfo, made here when
        // none was sent, so they stay on it until the next setup replaces it and the fallback
        // plugins get them too. Null properties are left out.
        val paramAdditionalInfo = additionalInfo ?: AddedBannerAdMediationPluginAdditionalInfo("").also { additionalInfo = it }
        userProperty?.let { userProperty ->
            userProperty.userId?.let { paramAdditionalInfo.put(
                AddedAdMediationPluginAdditionalInfoKey.USER_ID, it
            ) }
            userProperty.country?.let { paramAdditionalInfo.put(
                AddedAdMediationPluginAdditionalInfoKey.USER_COUNTRY, it
            ) }
            userProperty.gender?.let { paramAdditionalInfo.put(
                AddedAdMediationPluginAdditionalInfoKey.USER_GENDER, it
            ) }
            userProperty.language?.let { paramAdditionalInfo.put(
                AddedAdMediationPluginAdditionalInfoKey.USER_LANGUAGE, it
            ) }
            userProperty.yearOfBirth?.let { paramAdditionalInfo.put(
                AddedAdMediationPluginAdditionalInfoKey.USER_YEAR_OF_BIRTH, it
            ) }
        }

        // Each start begins again from the first plugin in mediation order.
        runCurrentPluginIndex = 0
        var debugStr = StringBuilder()
        debugStr.append("runPlugins(${runPlugins.size}): ")
        runPlugins.forEach { plugin ->
            debugStr.append("[${plugin.networkName} ${plugin.providerPlacementId()}]")
        }
        debugStr.append(", runCurrentPluginIndex: $runCurrentPluginIndex")
        Logger.d(debugStr.toString())
        requestLoadingAd(runPlugins, runCurrentPluginIndex, paramAdditionalInfo)
    }

    override fun loadAd() {
        // banner ads are loaded when started
    }

    /**
     * @param index : index of plugins
     */
    private fun requestLoadingAd(
        plugins: List<AddedBannerAdMediationPlugin>,
        index: Int,
        additionalInfo: AddedBannerAdMediationPluginAdditionalInfo,
    ) {
        Logger.d("called")

        // index must lie inside plugins; internalStartAd checks that the list is not empty first.
        // The view itself is passed for two of the parameters.
        val plugin = plugins[index]

        plugin.setupBannerAd(context, bannerAdSize!!, this, this, additionalInfo)
        // Stamped just before startBannerAd so impression and click records measure from this
        // request.
        runRequestTime = System.currentTimeMillis()
        Logger.i("$placementKey ${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
        plugin.startBannerAd()
    }

    /**
     * Before setup this only sets toStart and returns. An empty runPlugins reports NO_PLUGIN to
     * the listener, while an index already past the end returns with no notification.
     */
    override fun startAd() {
        Logger.d("called")
        Logger.d("status: $state")

        if (!readyToLoadAd()) {
            Logger.i("setting to execute load after initialized")
            toStart = true
            return
        }

        if (runPlugins.size == 0) {
            Logger.w("no plugin. Please check server settings for placement key: ${placementKey}")
            eventListener?.onAdStartFailed(ErrorCode.NO_PLUGIN)
            return
        }

        if (runCurrentPluginIndex >= runPlugins.size) {
            Logger.w("no more plugin. Please check server settings for placement key: ${placementKey}")
            return
        }

        internalStartAd()
    }

    /**
     * Stops the banner ads of all plugins and sets up the placement again.
     */
    fun stopAd() {
        Logger.d("called")

        // A start deferred while nothing had loaded is dropped. Then every run plugin is stopped,
        // the listener hears onAdStopped, and reset rebuilds plugins and mediation, returning the
        // state to READY_TO_LOAD.
        if (!readyToStartAd()) {
            Logger.i("setting to execute start after loaded")
            toStart = false
        }

        runPlugins.forEach {
            it.internalStopBannerAd()
        }
        eventListener?.onAdStopped()

        reset()
    }

    override fun onResume() {
        Logger.d("called")

        // Does nothing before a placement key is set.
        if (placementKey == null) {
            return
        }

        if (runPaused) {
            var debugStr = StringBuilder()
            debugStr.append("runPlugins(${runPlugins.size}): ")
            runPlugins.forEach { plugin ->
                debugStr.append("[${plugin.networkName} ${plugin.providerPlacementId()}]")
            }
            debugStr.append(", runCurrentPluginIndex: $runCurrentPluginIndex")
            Logger.d(debugStr.toString())

            // Only the current plugin, if any, is resumed, and only after a matching onPause.
            val currentPlugin = runPlugins.getOrNull(runCurrentPluginIndex)
            currentPlugin?.let { Logger.i("$placementKey ${it.networkName} ${it.providerPlacementId().substring(0, 4)}") }

            currentPlugin?.onResumeBannerAd()
            runPaused = false
        }
    }

    override fun onPause() {
        Logger.d("called")

        if (placementKey == null) {
            return
        }

        // Pauses only the current plugin, and only once until onResume clears runPaused.
        if (!runPaused) {
            var debugStr = StringBuilder()
            debugStr.append("runPlugins(${runPlugins.size}): ")
            runPlugins.forEach { plugin ->
                debugStr.append("[${plugin.networkName} ${plugin.providerPlacementId()}]")
            }
            debugStr.append(", runCurrentPluginIndex: $runCurrentPluginIndex")
            Logger.d(debugStr.toString())

            val currentPlugin = runPlugins.getOrNull(runCurrentPluginIndex)
            currentPlugin?.let { Logger.i("$placementKey ${it.networkName} ${it.providerPlacementId().substring(0, 4)}") }

            currentPlugin?.onPauseBannerAd()
            runPaused = true
        }
    }

    /**
     * Does nothing until both keys are set. The current plugin is read only for the log line; the
     * view then registers itself with the core as destroyed.
     */
    override fun onDestroy() {
        Logger.d("called")

        if (appKey == null || placementKey == null) {
            return
        }

        var debugStr = StringBuilder()
        debugStr.append("runPlugins(${runPlugins.size}): ")
        runPlugins.forEach { plugin ->
            debugStr.append("[${plugin.networkName} ${plugin.providerPlacementId()}]")
        }
        debugStr.append(", runCurrentPluginIndex: $runCurrentPluginIndex")
        Logger.d(debugStr.toString())

        val currentPlugin = runPlugins.getOrNull(runCurrentPluginIndex)
        currentPlugin?.let { Logger.i("$placementKey ${it.networkName} ${it.providerPlacementId().substring(0, 4)}") }

        val core = AddedCore.getInstance(appKey!!)
        core.registerDestroyedPlacement(this)
    }

    /**
     * Destroys every run plugin's banner and empties runPlugins, so startAd reports NO_PLUGIN
     * until a setup rebuilds the list.
     */
    override fun release() {
        Logger.d("called")

        runPlugins.forEach { plugin ->
            plugin.destroyBannerAd()
        }
        runPlugins.clear()
    }

    /**
     * The event requested
     * @param plugin the adapter requested
     */
    override fun onRequest(plugin: AddedBannerAdMediationPlugin) {
        // A plugin reporting its own request replaces the time that was stamped when it was
        // started.
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
        runRequestTime = System.currentTimeMillis()
    }

    /**
     * The event loaded ad
     * @param plugin the adapter loaded ad
     */
    override fun onLoad(plugin: AddedBannerAdMediationPlugin) {
        // Moves to LOADED and, if a start was queued meanwhile, calls startAd, which sets LOADING
        // again and restarts from the first plugin.
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")

        setState(State.LOADED)

        Logger.d("toStart: $toStart")
        if (toStart) {
            toStart = false
            startAd()
        }
    }

    /**
     * The event failed to load ad
     * @param plugin the adapter failed to load ad
     * @param errorCode the error code
     */
    override fun onLoadFail(plugin: AddedBannerAdMediationPlugin, errorCode: ErrorCode) {
        // Destroys the failed plugin's banner and tries the next one in mediation order, with the
        // state left at LOADING. Example: with three run plugins, failures at index 0 and 1 start
        // plugins 1 and 2; a third failure raises the index to 3, passes that last error code to
        // onAdStartFailed and resets.
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)} ${errorCode}")

        plugin.destroyBannerAd()

        runCurrentPluginIndex++

        var debugStr = StringBuilder()
        debugStr.append("runPlugins(${runPlugins.size}): ")
        runPlugins.forEach { plugin ->
            debugStr.append("[${plugin.networkName} ${plugin.providerPlacementId()}]")
        }
        debugStr.append(", runCurrentPluginIndex: $runCurrentPluginIndex")
        Logger.d(debugStr.toString())
        if (runCurrentPluginIndex >= runPlugins.size) {
            Logger.i("no more plugin")
            eventListener?.onAdStartFailed(errorCode)

            reset()
            return
        }
        val plugin = runPlugins[runCurrentPluginIndex]
        plugin.setupBannerAd(context, bannerAdSize!!, this, this, additionalInfo)
        runRequestTime = System.currentTimeMillis()
        plugin.startBannerAd()
    }

    /**
     * The event ad impression
     * @param plugin the adapter that showed the ad
     */
    override fun onImpression(plugin: AddedBannerAdMediationPlugin) {
        // Only the listener call waits for nothing; the record is written on an IO coroutine with
        // the request time, event time and current plugin position, and onAdStarted is sent on the
        // calling thread right away.
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")

        val requestTime = runRequestTime
        val pluginIndex = runCurrentPluginIndex
        CoroutineScope(Dispatchers.IO).launch {
            val dataReplacer =
                AddedCore.getInstance(appKey!!).dataReplacer
            val recorder = HistoryRecorder(dataReplacer)

            recorder.recordProviderImpression(
                ProviderEventRecordData(
                    appKey!!,
                    placementKey!!,
                    plugin.providerPlacementId(),
                    requestTime,
                    System.currentTimeMillis(),
                    pluginIndex
                )
            )
        }

        eventListener?.onAdStarted()
    }

    /**
     * The event ad clicked
     * @param plugin the adapter whose ad was clicked
     */
    override fun onClick(plugin: AddedBannerAdMediationPlugin) {
        // Recorded the same way as an impression, with the same request time and plugin position,
        // before onAdClicked reaches the listener.
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")

        val requestTime = runRequestTime
        val pluginIndex = runCurrentPluginIndex
        CoroutineScope(Dispatchers.IO).launch {
            val dataReplacer =
                AddedCore.getInstance(appKey!!).dataReplacer
            val recorder = HistoryRecorder(dataReplacer)
            recorder.recordProviderClick(
                ProviderEventRecordData(
                    appKey!!,
                    placementKey!!,
                    plugin.providerPlacementId(),
                    requestTime,
                    System.currentTimeMillis(),
                    pluginIndex
                )
            )
        }

        eventListener?.onAdClicked()
    }
}
