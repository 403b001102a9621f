/*
 * A banner ad view that turns a placement's server response into an ordered list of provider
 * plugins and tries them one by one until one loads. Setup happens right away in initialize when
 * AddedCore already has its init response. Otherwise the view is queued with the core and waits
 * for setup. internalSetup picks the ad size, customization and mediation strategy, and builds
 * runPlugins through Mediator. startAd loads the first plugin in runPlugins, and that plugin's
 * callbacks move the state to LOADED, fall back to the next plugin on failure, or record
 * impressions and clicks on a background coroutine. A startAd call that comes before setup is held
 * in toStart and replayed once setup finishes.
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
 * Each plugin receives this view through setupBannerAd, so the plugin's events come back through
 * the BannerAdMediationAdapterEventListener methods below; the view holds both the full plugin set
 * and the current round's order.
 */
class AddedBannerAdView(
    private val context: Context,
    attributeSet: AttributeSet? = null
) : LinearLayout(context, attributeSet),
    Placement,
    BannerAdMediationAdapterEventListener
{
    // Callbacks for the host app, all optional because the listener field may be null.
    // onInitialized fires only from initialize, so the listener must be set before initialize runs
    // to receive it; with the keyed constructor that has already happened.
    interface EventListener {
        fun onInitialized()
        fun onAdStarted()
        fun onAdStartFailed(errorCode: ErrorCode)
        fun onAdStopped()
        fun onAdClicked()
    }

    private var appKey: String? = null
    private var placementKey: String? = null
    private var bannerAdSize: AddedBannerAdSize? = null
    private var mediationStrategy: MediationStrategy? = null
    private var providerPlacements: List<ProviderPlacement>? = null
    private var mediation: List<MediationItem>? = null
    private var userProperty: UserProperty? = null
    private var additionalInfo: AddedBannerAdMediationPluginAdditionalInfo? = null
    // Every plugin that could be built for the placement's provider placements, in server order;
    // runPlugins is drawn from this list by providerPlacementId.
    private val plugins: MutableList<AddedBannerAdMediationPlugin> = mutableListOf()

    // CREATED until setup runs, READY_TO_LOAD after setupMediation, LOADING while a plugin request
    // is out, LOADED after a plugin's onLoad; no code here returns the state to CREATED.
    enum class State { CREATED, READY_TO_LOAD, LOADING, LOADED }
    // Set when startAd arrives before the view can load; internalSetup and onLoad consume it by
    // clearing it and calling startAd again.
    private var toStart = false
    private var state: State = State.CREATED
    // Last response given to internalSetup; reset replays it to rebuild the plugins and pick a
    // fresh mediation order.
    private var placementResponse: PlacementResponse? = null
    private fun setState(newState: State) {
        Logger.d("status: " + this.state + " => " + newState)
        this.state = newState
    }
    // LOADED also counts, so startAd after a successful load starts a new round instead of being
    // deferred.
    private fun readyToLoadAd(): Boolean { return this.state == State.READY_TO_LOAD || this.state == State.LOADED }
    // True only in LOADED; only stopAd consults it.
    private fun readyToStartAd(): Boolean { return this.state == State.LOADED }
    private fun currentlyLoadingAd(): Boolean { return this.state == State.LOADING }

    // Guards onPause and onResume so each forwards to the current plugin once per pause and resume
    // pair.
    private var runPaused = false
    // runPlugins is the order chosen by Mediator for this round, runCurrentPluginIndex points at
    // the plugin now being tried, runMediationIndex is the Mediator result index, and
    // runRequestTime is the millisecond time of the latest request, reported with impressions and
    // clicks.
    private var runPlugins: MutableList<AddedBannerAdMediationPlugin> = mutableListOf()
    private var runCurrentPluginIndex = 0
    private var runMediationIndex = 0
    private var runRequestTime: Long = 0

    private var eventListener: EventListener? = null
    fun setEventListener(listener: EventListener) {
        this.eventListener = listener
    }

    // Runs for both constructors before any secondary constructor body. Keys come from the
    // res-auto namespace attributes; initialize runs only when both are present, so a layout with
    // just one key stays uninitialized until initialize is called in code.
    init {
        Logger.d("called")
        val xmlAppKey = attributeSet?.getAttributeValue("http://schemas.android.com/apk/res-auto", "appKey")
        val xmlPlacementKey = attributeSet?.getAttributeValue("http://schemas.android.com/apk/res-auto", "placementKey")
        Logger.d("appKey: $xmlAppKey, placementKey: $xmlPlacementKey")
        if (xmlAppKey != null || xmlPlacementKey != null) {
            if (xmlAppKey != null) this.appKey = xmlAppKey
            if (xmlPlacementKey != null) this.placementKey = xmlPlacementKey
            if (this.appKey != null && this.placementKey != null) {
                this.initialize(this.appKey!!, this.placementKey!!)
            } else
                Logger.d("appKey or placementKey is null. Please set appKey and placementKey in XML or call initialize method manually.")
        }
    }
    // attributeSet is null here, so init does nothing and the keys come only from the arguments.
    constructor(context: Context, appKey: String, placementKey: String): this(context, null) {
        Logger.d("called")
        this.initialize(appKey, placementKey)
    }

    /**
     * Initialize ad with app key and placement key synchronously
     * It calls [EventListener.onInitialized]
     *
     * @param appKey The app key
     * @param placementKey The placement key
     */
    override fun initialize(appKey: String, placementKey: String) {
        Logger.d("called")
        this.internalInitialize(appKey, placementKey)
        // Fires even when setup was deferred or the placement key was not found, so onInitialized
        // does not mean the view can load yet.
        this.eventListener?.onInitialized()
    }

    /**
     * Internal initialize
     *
     * @param appKey The app key
     * @param placementKey The placement key
     */
    private fun internalInitialize(appKey: String, placementKey: String) {
        Logger.d("called")
        this.appKey = appKey
        this.placementKey = placementKey
        // AddedCore is looked up by app key; if it is not yet initialized, this view is queued
        // through addPlacementToSetup and stays in CREATED until setup is called with its
        // PlacementResponse.
        val core = AddedCore.getInstance(appKey)
        core.registerPlacement(this)
        Logger.d("setting $appKey $placementKey as placement")
        if (core.isInitialized) {
            val placementInfo = core.initResponse.placements.find {
                placement -> placement.key == placementKey
            }
            // An unknown placement key leaves the state at CREATED, so a later startAd only sets
            // toStart and nothing loads.
            if (placementInfo == null) {
                Logger.e("Placement key $placementKey is not found in init response")
                return
            }

            Logger.d("setup $appKey $placementKey as placement")

            this.setup(placementInfo)
        } else {
            Logger.d("adding $appKey $placementKey as placement to setup")
            core.addPlacementToSetup(this)
        }
    }

    /**
     * Reset placement when ad is no more available
     */
    private fun reset() {
        // Rebuilds from the saved response instead of clearing, so after a stop or a round where
        // every plugin failed, the view returns to READY_TO_LOAD with new plugin instances and
        // possibly a new Mediator order. Without a saved response it does nothing.
        Logger.d("called")
        this.placementResponse?.let { response ->
            this.internalSetup(response)
        }
    }

    /**
     * Setup with PlacementResponse from init response
     *
     * @param placementResponse PlacementResponse from init response
     */
    override fun setup(placementResponse: PlacementResponse) {
        Logger.d("called")
        this.internalSetup(placementResponse)
    }

    /**
     * Internal setup
     *
     * @param response PlacementResponse from init response
     */
    private fun internalSetup(response: PlacementResponse) {
        Logger.d("called")
        // Saved first so reset can repeat this whole setup later.
        this.placementResponse = response
        // Any size name not listed falls back to FIXED_320_50; for example, BannerFixed468x60
        // gives a 320x50 banner.
        val adSize = when (response.adSizeType) {
            "BannerFixed320x50" -> AddedBannerAdSize.FIXED_320_50
            "BannerFixed320x100" -> AddedBannerAdSize.FIXED_320_100
            "BannerFixed300x250" -> AddedBannerAdSize.FIXED_300_250
            "BannerDynamic" -> AddedBannerAdSize.DYNAMIC
            else -> AddedBannerAdSize.FIXED_320_50
        }
        this.setBannerAdSize(adSize)

        // A null customization leaves any earlier additionalInfo in place, including one from a
        // previous setup.
        response.placementCustomizations?.let { customizations ->
            this.setCustomization(customizations)
        }

        // create permutations input
        val providerPlacements = response.providerPlacements.map {
            // Copied into the data-layer ProviderPlacement type that permutation and
            // makeMediationItems take.
            ProviderPlacement(
                key = it.key,
                providerNameKey = it.providerNameKey,
                providerName = it.providerName,
                providerAppKey = it.providerAppKey,
                providerPlacementId = it.providerPlacementId
            )
        }
        // Used here only to check the size of PERMUTATIONS mediation data.
        val permutations = permutation(providerPlacements)

        // The strategy arrives as an enum ordinal. For example, with three provider placements,
        // WEIGHTED_ROUND_ROBIN needs exactly three mediationData entries, and PERMUTATIONS needs
        // as many as permutation returns. A mismatch, or an ordinal outside the enum range, falls
        // back to WATERFALL.
        val mediationStrategy =
            if (!(response.mediationStrategy in 0..< MediationStrategy.entries.size)) {
                Logger.i("placement key ${this.placementKey} has invalid mediation strategy. setting as default")
                MediationStrategy.WATERFALL
            } else if (
                (response.mediationStrategy == MediationStrategy.PERMUTATIONS.ordinal && response.mediationData.size != permutations.size) ||
                (response.mediationStrategy == MediationStrategy.WEIGHTED_ROUND_ROBIN.ordinal && response.mediationData.size != providerPlacements.size)
            ) {
                Logger.i("placement key ${this.placementKey} has invalid mediation data. setting as default")
                MediationStrategy.WATERFALL
            } else {
                MediationStrategy.entries[response.mediationStrategy]
            }

        // Builds the MediationItem list that Mediator later chooses one item from.
        val mediation = makeMediationItems(mediationStrategy, providerPlacements, response.mediationData)

        this.setupMediation(mediationStrategy, providerPlacements, mediation)

        Logger.d("toStart: " + this.toStart)
        // The flag is cleared before startAd, so a later setup, such as one from reset, does not
        // start the ad a second time.
        if (this.toStart) {
            this.toStart = false
            this.startAd()
        }
    }

    /**
     * Setup provider placements and mediation
     *
     * @param mediationStrategy MediationStrategy
     * @param providerPlacements List of ProviderPlacement
     * @param mediation List of MediationItem
     */
    private fun setupMediation(
        mediationStrategy: MediationStrategy,
        providerPlacements: List<ProviderPlacement>,
        mediation: List<MediationItem>
    ) {
        // Plugins must be built before the strategy is applied, because runPlugins is filled by
        // matching this.plugins against the Mediator order; this is the only place the state
        // becomes READY_TO_LOAD.
        Logger.d("called")
        this.setupProviderPlacementPlugins(providerPlacements)
        this.setupMediationByStrategy(mediationStrategy, this.plugins, mediation)
        this.setState(State.READY_TO_LOAD)
    }

    /**
     * Set ad size type
     *
     * Default is FIXED_320_50
     *
     * @param bannerAdSize ad size type
     */
    private fun setBannerAdSize(bannerAdSize: AddedBannerAdSize) {
        Logger.d("called")
        this.bannerAdSize = bannerAdSize
    }

    /**
     * Set string customization
     *
     * @param customizationString customization string set in dashboard
     */
    private fun setCustomization(customizationString: String) {
        Logger.d("called")
        this.additionalInfo = AddedBannerAdMediationPluginAdditionalInfo(customizationString)
    }

    /**
     * Setup mediation by mediation strategy
     *
     * @param mediationStrategy MediationStrategy
     * @param plugins List of AddedBannerAdMediationPlugin
     * @param mediation List of MediationItem
     */
    private fun setupMediationByStrategy(
        mediationStrategy: MediationStrategy,
        plugins: List<AddedBannerAdMediationPlugin>,
        mediation: List<MediationItem>
    ) {
        Logger.d("called")
        this.mediationStrategy = mediationStrategy
        this.mediation = mediation
        // Mediator picks one MediationItem and reports its index, and runPlugins follows that
        // item's orderOfProviderPlacementKeys. Example: if the order names ids B then A and only
        // A's plugin could be built, runPlugins holds just A.
        val mediator = Mediator(mediationStrategy, mediation)
        val result = mediator.getMediationResult()
        this.runMediationIndex = result.mediationIndex
        this.runPlugins.clear()
        for (value in result.mediationItem.orderOfProviderPlacementKeys) {
            // An id with no built plugin is skipped, so runPlugins may be shorter than the order
            // or empty, which startAd reports as NO_PLUGIN.
            val plugin = plugins.find { plugin ->
                plugin.providerPlacementId() == value.providerPlacementId }
            plugin?.let {
                this.runPlugins.add(plugin)
            }
        }
        // Each new order starts from its first plugin.
        this.runCurrentPluginIndex = 0

        val debugStr = StringBuilder()
        debugStr.append("runPlugins(" + this.runPlugins.size + "): ")
        for (plugin in this.runPlugins) {
            debugStr.append("[" + plugin.networkName + " " + plugin.providerPlacementId() + "]")
        }
        debugStr.append(", runCurrentPluginIndex: ${this.runCurrentPluginIndex}")
        Logger.d(debugStr.toString())
    }

    /**
     * Setup plugin of each Provider Placement
     *
     * @param providerPlacements List of ProviderPlacement
     */
    private fun setupProviderPlacementPlugins(providerPlacements: List<ProviderPlacement>) {
        Logger.d("called")
        this.providerPlacements = providerPlacements
        // Cleared so a reset does not keep plugins from the previous setup alongside the new ones.
        this.plugins.clear()

        this.providerPlacements?.forEach { providerPlacement ->
            try {
                // Plugins are created by reflection through a constructor taking the provider app
                // key and provider placement id. A missing plugin module therefore shows up at
                // runtime as ClassNotFoundException. Any other provider key gives no plugin but
                // still reaches the log line below.
                val plugin: AddedBannerAdMediationPlugin? = when (providerPlacement.providerNameKey) {
                    ADPOPCORN_PROVIDER_NAME -> {
                        val pluginClazz = Class.forName("biz.fenmeren.added.sdk.plugin.adpopcorn.AddedBannerAdMediationPluginAdPopcorn")
                        val constructor = pluginClazz.getConstructor(String::class.java, String::class.java)
                        constructor.newInstance(providerPlacement.providerAppKey, providerPlacement.providerPlacementId) as AddedBannerAdMediationPlugin
                    }
                    else -> null
                }
                plugin?.let {
                    this.plugins.add(plugin)
                }
                // Only the first four characters of the provider placement id are logged.
                Logger.i("${providerPlacement.providerName} ${providerPlacement.providerPlacementId.substring(0..3)} plugin is set")
            } catch (e: ClassNotFoundException) {
                val pluginNameStr = when (providerPlacement.providerNameKey) {
                    ADPOPCORN_PROVIDER_NAME -> "AdPopcorn"
                    else -> "Unknown"
                }
                Logger.e("need to add $pluginNameStr plugin: $e")
            } catch (t: Throwable) {
                Logger.e(t.stackTraceToString())
            }
        }
    }

    override fun getAppKey(): String? {
        return this.appKey
    }

    override fun getPlacementKey(): String? {
        return this.placementKey
    }

    /**
     * Set user property
     * Due to user property is specific to user, it may be changed per call
     *
     * @param userProperty user property with user ID and etc. Most useful to use with user ID
     */
    override fun setUserProperty(userProperty: UserProperty) {
        Logger.d("called")
        this.userProperty = userProperty
    }

    override fun getUserProperty(): UserProperty? {
        return this.userProperty
    }

    /**
     * Start banner ad
     * Ad start result are notified to [setEventListener]
     */
    override fun startAd() {
        Logger.d("called")
        Logger.d("status: " + this.state)
        // Before setup, and also while LOADING, the call is only remembered in toStart and
        // replayed later by internalSetup or onLoad.
        if (!readyToLoadAd()) {
            Logger.i("setting to execute load after initialized")
            this.toStart = true
            return
        }

        // An empty runPlugins is reported to the listener as NO_PLUGIN.
        if (this.runPlugins.size == 0) {
            Logger.w("no plugin. Please check server settings for placement key: $placementKey")
            this.eventListener?.onAdStartFailed(ErrorCode.NO_PLUGIN)
            return
        }
        // Returns without any listener callback.
        if (runCurrentPluginIndex >= runPlugins.size) {
            Logger.w("no more plugin. Please check server settings for placement key: $placementKey")
            return
        }

        this.internalStartAd()
    }

    /**
     * Does nothing; banner ads are loaded by [startAd].
     */
    override fun loadAd() {
    }

    /**
     * Internal start ad
     */
    private fun internalStartAd() {
        Logger.d("called")
        if (this.runPlugins.size == 0) {
            Logger.w("no plugin. Please check server settings for placement key: $placementKey")
            return
        }

        // A second start while a request is out is ignored, so only one plugin loads at a time.
        if (this.currentlyLoadingAd()) {
            Logger.i("already loading ad")
            return
        }

        this.setState(State.LOADING)

        // Starts from the dashboard customization, or an empty one kept as the view's own when
        // none was sent, and adds each non-null user field under its own key.
        val paramAdditionalInfo =
            this.additionalInfo ?: AddedBannerAdMediationPluginAdditionalInfo("").also { this.additionalInfo = it }
        this.userProperty?.let { userProperty ->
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

        // Every start begins a new round at the first plugin of the current order, even after a
        // load; the order itself changes only through setup or reset.
        this.runCurrentPluginIndex = 0

        val debugStr = StringBuilder()
        debugStr.append("runPlugins(" + this.runPlugins.size + "): ")
        for (plugin in this.runPlugins) {
            debugStr.append("[" + plugin.networkName + " " + plugin.providerPlacementId() + "]")
        }
        debugStr.append(", runCurrentPluginIndex: ${this.runCurrentPluginIndex}")
        Logger.d(debugStr.toString())

        this.requestLoadingAd(this.runPlugins, this.runCurrentPluginIndex, paramAdditionalInfo)
    }

    /**
     * Request ad from plugin
     *
     * @param plugins List of AddedBannerAdMediationPlugin
     * @param index Current index
     */
    private fun requestLoadingAd(
        plugins: List<AddedBannerAdMediationPlugin>,
        index: Int,
        additionalInfo: AddedBannerAdMediationPluginAdditionalInfo
    ) {
        Logger.d("called")
        // The index must fall inside plugins; internalStartAd passes 0 only after checking that
        // the list is not empty.
        val plugin = plugins[index]
        // bannerAdSize is always set by internalSetup, which must run before the state allows a
        // load.
        plugin.setupBannerAd(
            this.context,
            this.bannerAdSize!!,
            this,
            this,
            additionalInfo
        )
        // Stamped here and again in onRequest, so records carry the latest request time.
        this.runRequestTime = System.currentTimeMillis()
        Logger.i("$placementKey ${plugin.networkName} ${plugin.providerPlacementId().substring(0..3)}")
        plugin.startBannerAd()
    }

    /**
     * Stop banner ad
     */
    fun stopAd() {
        Logger.d("called")
        if (!this.readyToStartAd()) {
            Logger.i("setting to execute start after loaded")
            this.toStart = false
        }

        // Every plugin in the round is stopped, not just the current one. reset then rebuilds the
        // plugins and order from the saved response and returns the state to READY_TO_LOAD.
        this.runPlugins.forEach { plugin ->
            plugin.internalStopBannerAd()
        }
        this.eventListener?.onAdStopped()

        this.reset()
    }

    /**
     * Handler for lifecycle onResume
     */
    override fun onResume() {
        Logger.d("called")
        // Acts only when a placement key is set and the view is paused; the current plugin is
        // resumed if its index is still in range.
        if (this.placementKey != null && this.runPaused) {
            val debugStr = StringBuilder()
            debugStr.append("runPlugins(" + this.runPlugins.size + "): ")
            for (plugin in this.runPlugins) {
                debugStr.append("[" + plugin.networkName + " " + plugin.providerPlacementId() + "]")
            }
            debugStr.append(", runCurrentPluginIndex: ${this.runCurrentPluginIndex}")
            Logger.d(debugStr.toString())
            val runCurrentPlugin = this.runPlugins.getOrNull(this.runCurrentPluginIndex)

            if (runCurrentPlugin != null) {
                Logger.i("$placementKey ${runCurrentPlugin.networkName} ${runCurrentPlugin.providerPlacementId().substring(0..3)}")
                runCurrentPlugin.onResumeBannerAd()
            }
            this.runPaused = false
        }
    }

    /**
     * Handler for lifecycle onPause
     */
    override fun onPause() {
        Logger.d("called")
        // Acts only when a placement key is set and the view is not yet paused; the current plugin
        // is paused if its index is still in range.
        if (this.placementKey != null && !this.runPaused) {
            val debugStr = StringBuilder()
            debugStr.append("runPlugins(" + this.runPlugins.size + "): ")
            for (plugin in this.runPlugins) {
                debugStr.append("[" + plugin.networkName + " " + plugin.providerPlacementId() + "]")
            }
            debugStr.append(", runCurrentPluginIndex: ${this.runCurrentPluginIndex}")
            Logger.d(debugStr.toString())
            val runCurrentPlugin = this.runPlugins.getOrNull(this.runCurrentPluginIndex)

            if (runCurrentPlugin != null) {
                Logger.i("$placementKey ${runCurrentPlugin.networkName} ${runCurrentPlugin.providerPlacementId().substring(0..3)}")
                runCurrentPlugin.onPauseBannerAd()
            }
            this.runPaused = true
        }
    }

    /**
     * Handler for lifecycle onDestroy
     */
    override fun onDestroy() {
        Logger.d("called")
        // Plugins are not touched here; the view is handed to AddedCore through
        // registerDestroyedPlacement, and release below destroys them.
        if (this.appKey != null && this.placementKey != null) {
            val debugStr = StringBuilder()
            debugStr.append("runPlugins(" + this.runPlugins.size + "): ")
            for (plugin in this.runPlugins) {
                debugStr.append("[" + plugin.networkName + " " + plugin.providerPlacementId() + "]")
            }
            debugStr.append(", runCurrentPluginIndex: ${this.runCurrentPluginIndex}")
            Logger.d(debugStr.toString())
            val runCurrentPlugin = this.runPlugins.getOrNull(this.runCurrentPluginIndex)

            if (runCurrentPlugin != null) {
                Logger.i("$placementKey ${runCurrentPlugin.networkName} ${runCurrentPlugin.providerPlacementId().substring(0..3)}")
            }

            val core = AddedCore.getInstance(this.appKey!!)
            core.registerDestroyedPlacement(this)
        }
    }

    /**
     * Release placement resources for destroy
     */
    override fun release() {
        // Destroys and drops every plugin of the current round; a later startAd reports NO_PLUGIN
        // until setup or reset rebuilds the list.
        Logger.d("called")
        this.runPlugins.forEach { plugin ->
            plugin.destroyBannerAd()
        }
        this.runPlugins.clear()
    }

    /**
     * Event handler for onRequest
     *
     * @param plugin ad plugin
     */
    override fun onRequest(plugin: AddedBannerAdMediationPlugin) {
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0..3)}")
        // The plugin's own request event refreshes runRequestTime, so impression and click timing
        // starts from the newest request.
        this.runRequestTime = System.currentTimeMillis()
    }

    /**
     * Event handler for onLoad
     *
     * @param plugin ad plugin
     */
    override fun onLoad(plugin: AddedBannerAdMediationPlugin) {
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0..3)}")

        // LOADED lets startAd run again and lets stopAd see a loaded ad. A pending toStart is
        // replayed here, and because the state is now LOADED, that startAd begins a new round at
        // index 0.
        this.setState(State.LOADED)
        Logger.d("toStart: " + this.toStart)
        if (this.toStart) {
            this.toStart = false
            this.startAd()
        }
    }

    /**
     * Event handler for onLoadFailure
     *
     * @param plugin ad plugin
     */
    override fun onLoadFail(plugin: AddedBannerAdMediationPlugin, errorCode: ErrorCode) {
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0..3)} $errorCode")

        // A failure moves on to the next plugin in the same order. Example: with runPlugins [A,
        // B], A failing makes the index 1, and B is set up and started. If B fails too, the index
        // 2 reaches the size, the listener gets B's errorCode, and reset rebuilds the view to
        // READY_TO_LOAD.
        plugin.destroyBannerAd()
        this.runCurrentPluginIndex++
        val debugStr = StringBuilder()
        debugStr.append("runPlugins(" + this.runPlugins.size + "): ")
        for (plugin in this.runPlugins) {
            debugStr.append("[" + plugin.networkName + " " + plugin.providerPlacementId() + "]")
        }
        debugStr.append(", runCurrentPluginIndex: ${this.runCurrentPluginIndex}")
        Logger.d(debugStr.toString())

        if (runCurrentPluginIndex >= runPlugins.size) {
            Logger.i("no more plugin")
            this.eventListener?.onAdStartFailed(errorCode)
            this.reset()
            return
        }

        // fall through to the next plugin in mediation order
        val runCurrentPlugin = this.runPlugins[this.runCurrentPluginIndex]
        // The state stays LOADING during the fallback, so a startAd called meanwhile is stored in
        // toStart and replayed by onLoad. additionalInfo holds what internalStartAd built.
        runCurrentPlugin.setupBannerAd(
            this.context,
            this.bannerAdSize!!,
            this,
            this,
            this.additionalInfo
        )
        this.runRequestTime = System.currentTimeMillis()
        runCurrentPlugin.startBannerAd()
    }

    /**
     * Event handler for onImpression
     *
     * @param plugin ad plugin
     */
    override fun onImpression(plugin: AddedBannerAdMediationPlugin) {
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0..3)}")

        // The record is written on an IO coroutine, so the listener is told before the write
        // finishes. The request time and index, the plugin's position in runPlugins, are taken
        // when the event arrives.
        val requestTime = runRequestTime
        val pluginIndex = runCurrentPluginIndex
        CoroutineScope(Dispatchers.IO).launch {
            val dataReplacer = AddedCore.getInstance(this@AddedBannerAdView.appKey!!).dataReplacer
            val historyRecorder = HistoryRecorder(dataReplacer)
            historyRecorder.recordProviderImpression(
                ProviderEventRecordData(
                    appKey = this@AddedBannerAdView.appKey!!,
                    placementKey = this@AddedBannerAdView.placementKey!!,
                    providerPlacementId = plugin.providerPlacementId(),
                    startRequestTime = requestTime,
                    loadImpressTimestamp = System.currentTimeMillis(),
                    index = pluginIndex,
                )
            )
        }

        this.eventListener?.onAdStarted()
    }

    /**
     * Event handler for onClick
     *
     * @param plugin ad plugin
     */
    override fun onClick(plugin: AddedBannerAdMediationPlugin) {
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0..3)}")

        // Same record as for an impression but passed to recordProviderClick; here
        // loadImpressTimestamp holds the click time.
        val requestTime = runRequestTime
        val pluginIndex = runCurrentPluginIndex
        CoroutineScope(Dispatchers.IO).launch {
            val dataReplacer = AddedCore.getInstance(this@AddedBannerAdView.appKey!!).dataReplacer
            val historyRecorder = HistoryRecorder(dataReplacer)
            historyRecorder.recordProviderClick(
                ProviderEventRecordData(
                    appKey = this@AddedBannerAdView.appKey!!,
                    placementKey = this@AddedBannerAdView.placementKey!!,
                    providerPlacementId = plugin.providerPlacementId(),
                    startRequestTime = requestTime,
                    loadImpressTimestamp = System.currentTimeMillis(),
                    index = pluginIndex,
                )
            )
        }

        this.eventListener?.onAdClicked()
    }
}
