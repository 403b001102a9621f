/*
 * Hosts a native ad inside a FrameLayout and decides which ad-network plugin fills it. The keys
 * come from XML attributes, the key constructor or initialize. Once the core for the app key is
 * initialized, the matching PlacementResponse reaches setup, which builds one plugin per provider
 * placement, picks a mediation strategy and orders the plugins into runPlugins, leaving the state
 * at READY_TO_LOAD. startAd asks the first ordered plugin to load, and plugin callbacks drive
 * everything after that: onLoadFail falls through to the next plugin, while impressions and clicks
 * are recorded off the main thread. A startAd made before setup is kept in toStart and replayed
 * when setup finishes.
 */
package biz.fenmeren.added.sdk.ad

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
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
import biz.fenmeren.added.sdk.plugin.AddedNativeAdMediationPlugin
import biz.fenmeren.added.sdk.plugin.AddedNativeAdMediationPluginAdditionalInfo
import biz.fenmeren.added.sdk.plugin.ErrorCode
import biz.fenmeren.added.sdk.plugin.NativeAdMediationAdapterEventListener
import biz.fenmeren.added.sdk.util.HistoryRecorder
import biz.fenmeren.added.sdk.util.ProviderEventRecordData
import biz.fenmeren.server.added.domain.model.util.makeMediationItems
import biz.fenmeren.server.added.domain.model.util.permutation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Ad view to show native ad
 */
@Suppress("unused")
class AddedNativeAdView: FrameLayout, Placement, NativeAdMediationAdapterEventListener {

    /**
     * Stays null unless a key came from attributes or from internalInitialize; while it is null,
     * onDestroy returns early.
     */
    private var appKey: String? = null

    private var placementKey: String? = null

    /**
     * Copies of what the last setup chose; they are only stored here, and reset rebuilds
     * everything from placementResponse instead.
     */
    private var mediationStrategy: MediationStrategy? = null

    private var providerPlacements: List<ProviderPlacement>? = null

    private var mediation: List<MediationItem>? = null

    private var userProperty: UserProperty? = null

    /**
     * Built from the placement's customization string and passed to every plugin setup, including
     * fallbacks in onLoadFail.
     */
    private var additionalInfo: AddedNativeAdMediationPluginAdditionalInfo? = null

    /**
     * Constructor
     * when appKey or placementKey is not set in the attributes, you must call initialize() manually
     * @param context context
     * @param attributeSet attributesSet
     */
    constructor(context: Context, attributeSet: AttributeSet? = null): super(context, attributeSet) {
        // Reads appKey and placementKey from the app's custom attribute namespace and initializes
        // only when both end up non-null. With a null attributeSet both reads are null and nothing
        // happens, which is why the key constructor calls initialize itself.
        Logger.d("called")
        val attrAppKey = attributeSet?.getAttributeValue("http://schemas.android.com/apk/res-auto", "appKey")
        val attrPlacementKey = attributeSet?.getAttributeValue("http://schemas.android.com/apk/res-auto", "placementKey")
        Logger.d("appKey: $attrAppKey, placementKey: $attrPlacementKey")
        if(attrAppKey != null || attrPlacementKey != null){
            if(attrAppKey != null){
                appKey = attrAppKey
            }
            if(attrPlacementKey != null){
                placementKey = attrPlacementKey
            }
            // Keys are assigned only when present, so XML that gives just one key logs this and
            // leaves the view waiting for a manual initialize.
            if (appKey == null || placementKey == null) {
                Logger.d("appKey or placementKey is null. Please set appKey and placementKey in XML or call initialize method manually.")
            } else {
                initialize(appKey!!, placementKey!!)
            }
        }
    }

    /**
     * event listener
     */
    fun setEventListener(listener: EventListener) {
        // Every callback reads this field when it fires. If the constructor already initialized
        // from XML, onInitialized fired while the field was still null and is not repeated.
        eventListener = listener
    }

    /**
     * Constructor
     * @param context context
     * @param appKey Added app key
     * @param placementKey Added placement key
     */
    constructor(context: Context, appKey: String, placementKey: String): this(context, null){
        // The primary constructor received a null attribute set and did nothing, so this is the
        // only initialize for this path.
        Logger.d("called")
        initialize(appKey, placementKey)
    }

    /**
     * App key and placement key are used for initialize AddedNativeAdView. use this method, or use the other constructor for setting keys.
     * @param appKey Added app key
     * @param placementKey Added placement key
     */
    override fun initialize(appKey: String, placementKey: String){
        // onInitialized fires as soon as internalInitialize returns, which can be before setup
        // when the core is not yet initialized.
        Logger.d("called")
        internalInitialize(appKey, placementKey)
        eventListener?.onInitialized()
    }

    /**
     * View ids that the plugin binds the ad's title, description, icon, image and call-to-action
     * to within containerLayoutId; null ids are passed through to the plugin unchanged.
     */
    data class BindingIds(
        val containerLayoutId: Int,
        val titleId: Int? = null,
        val descriptionId: Int? = null,
        val iconId: Int? = null,
        val imageId: Int? = null,
        val callToActionId: Int? = null,
    )

    interface EventListener {
        fun onInitialized()
        fun onAdStarted()
        fun onAdStartFailed(errorCode: ErrorCode)
        fun onAdStopped()
        fun onAdClicked()
    }

    /**
     * CREATED until the first setup, READY_TO_LOAD after setupMediation, LOADING while a plugin
     * request is out, LOADED after onLoad. Only setup, including setup through reset, moves the
     * state back to READY_TO_LOAD.
     */
    enum class State {
        CREATED,
        READY_TO_LOAD,
        LOADING,
        LOADED
    }

    /**
     * Every plugin built for the current response; runPlugins holds the ordered subset that
     * mediation actually tries.
     */
    private val plugins: MutableList<AddedNativeAdMediationPlugin> = mutableListOf()
    /**
     * Set when startAd is called while the state is CREATED or LOADING; internalSetup and onLoad
     * clear it and call startAd again.
     */
    private var toStart = false
    private var toSetBindingIds = false
    private var state = State.CREATED
    private var placementResponse: PlacementResponse? = null
    private var bindingIds: BindingIds? = null

    /**
     * With an initialized core, looks up the placement by key and runs setup at once. A missing
     * key only logs, which leaves the state at CREATED so startAd can only queue. With an
     * uninitialized core, this view is handed to addPlacementToSetup and no setup happens here.
     */
    private fun internalInitialize(appKey: String, placementKey: String){
        Logger.d("called")
        this.appKey = appKey
        this.placementKey = placementKey
        val addedCore = AddedCore.getInstance(appKey)
        addedCore.registerPlacement(this)
        Logger.d("setting $appKey $placementKey as placement")
        if (addedCore.isInitialized){
            val placement = addedCore.initResponse.placements.firstOrNull { it.key == placementKey }
            if(placement == null) {
                Logger.e("Placement key $placementKey is not found in init response")
                return
            }
            Logger.d("setup $appKey $placementKey as placement")
            setup(placement)
        }else {
            Logger.d("adding $appKey $placementKey as placement to setup")
            addedCore.addPlacementToSetup(this)
        }
    }

    /**
     * If you want to use custom layout. please set binding ids.
     * @param bindingIds use BindingIds class
     */
    fun setBindingIds(bindingIds: BindingIds){
        // Applied at the next requestLoadingAd or fallback in onLoadFail; an ad already loading
        // keeps the ids it was given.
        this.bindingIds = bindingIds
    }

    /**
     * Replays setup from the last response, which rebuilds the plugins and the run order and
     * returns to READY_TO_LOAD. Does nothing if setup never ran.
     */
    private fun reset(){
        Logger.d("called")
        placementResponse?.let {
            internalSetup(it)
        }
    }

    /**
     * Normally, you probably do not need to call this
     * when you call this manually, you should set userProperty and customization before calling.
     * @param placementResponse placement response
     */
    override fun setup(placementResponse: PlacementResponse){
        Logger.d("called")
        internalSetup(placementResponse)
    }

    /**
     * The strategy arrives as an ordinal, and an ordinal outside the enum falls back to WATERFALL.
     * PERMUTATIONS needs one mediationData entry per element of permutation(providerPlacements),
     * and WEIGHTED_ROUND_ROBIN needs one per provider placement. For example, 3 placements with 2
     * weighted entries fall back to WATERFALL.
     */
    private fun internalSetup(placementResponse: PlacementResponse){
        Logger.d("called")
        // Stored before anything else so reset can replay this same response later.
        this.placementResponse = placementResponse
        placementResponse.placementCustomizations?.let {
            setCustomization(it)
        }
        val providerPlacements = placementResponse.providerPlacements.map { ProviderPlacement(it.key, it.providerNameKey, it.providerName, it.providerAppKey, it.providerPlacementId) }
        val permutations = permutation(providerPlacements)
        val mediationStrategy = if(placementResponse.mediationStrategy >= 0 && placementResponse.mediationStrategy < MediationStrategy.values().size){
            if((placementResponse.mediationStrategy == MediationStrategy.PERMUTATIONS.ordinal && placementResponse.mediationData.size != permutations.size) ||
                (placementResponse.mediationStrategy == MediationStrategy.WEIGHTED_ROUND_ROBIN.ordinal && placementResponse.mediationData.size != providerPlacements.size)){
                Logger.i("placement key $placementKey has invalid mediation data. setting as default")
                MediationStrategy.WATERFALL
            }else{
                MediationStrategy.values()[placementResponse.mediationStrategy]
            }
        }else{
            Logger.i("placement key $placementKey has invalid mediation strategy. setting as default")
            MediationStrategy.WATERFALL
        }
        val mediation = makeMediationItems(mediationStrategy, providerPlacements, placementResponse.mediationData)
        setupMediation(mediationStrategy, providerPlacements, mediation)
        Logger.d("toStart: $toStart")
        // Honors a startAd that arrived before this setup; now that the state is READY_TO_LOAD,
        // the call goes through.
        if (toStart){
            toStart = false
            startAd()
        }
    }

    private fun setupMediation(
        mediationStrategy: MediationStrategy,
        providerPlacements: List<ProviderPlacement>,
        mediation: List<MediationItem>,
    ){
        Logger.d("called")
        // Plugins must be built first, because setupMediationByStrategy matches the chosen order
        // against this list.
        setupProviderPlacementPlugins(providerPlacements)
        setupMediationByStrategy(mediationStrategy,plugins, mediation)
        setState(State.READY_TO_LOAD)
    }

    /**
     * Replaces additionalInfo only when the response carries a customization string; otherwise the
     * earlier value stays.
     */
    private fun setCustomization(customizationString: String){
        Logger.d("called")
        additionalInfo = AddedNativeAdMediationPluginAdditionalInfo(customizationString)
    }

    /**
     * Makes onPause and onResume act once per pair; repeated calls of either are ignored.
     */
    private var runPaused = false
    private val runPlugins: MutableList<AddedNativeAdMediationPlugin> = mutableListOf()
    /**
     * Position in runPlugins of the plugin now loading or showing; onLoadFail advances it, and it
     * is reported with impressions and clicks.
     */
    private var runCurrentPluginIndex = 0
    /**
     * Taken from the mediator's result and only stored.
     */
    private var runMediationIndex = 0
    /**
     * Millisecond time of the latest request, updated by requestLoadingAd, onRequest and
     * onLoadFail, and sent with impression and click records.
     */
    private var runRequestTime = 0L

    /**
     * Mediator picks one MediationItem, and its provider placement keys are mapped to built
     * plugins by providerPlacementId, in that order. Keys with no built plugin, such as an unknown
     * provider or a missing class, are dropped, so runPlugins can be shorter than the order or
     * even empty.
     */
    private fun setupMediationByStrategy(
        mediationStrategy: MediationStrategy,
        plugins: List<AddedNativeAdMediationPlugin>,
        mediation: List<MediationItem>
    ) {
        Logger.d("called")
        this.mediationStrategy = mediationStrategy
        this.mediation = mediation

        val mediator = Mediator(mediationStrategy, mediation)
        val mediationResult = mediator.getMediationResult()
        this.runMediationIndex = mediationResult.mediationIndex

        this.runPlugins.clear()
        mediationResult.mediationItem.orderOfProviderPlacementKeys.forEach {
            plugins.firstOrNull { p -> p.providerPlacementId() == it.providerPlacementId }?.let { p ->
                this.runPlugins.add(p)
            }
        }
        this.runCurrentPluginIndex = 0

        val debugStr = StringBuilder()
        debugStr.append("runPlugins(${this.runPlugins.size}): ")
        this.runPlugins.forEach {
            debugStr.append("[${it.networkName} ${it.providerPlacementId()}]")
        }
        debugStr.append(", runCurrentPluginIndex: ${this.runCurrentPluginIndex}")
        Logger.d(debugStr.toString())
    }

    /**
     * Only the one recognized provider name key produces a plugin, constructed by reflection from
     * its class name with the provider app key and placement id. Other keys yield null and are
     * skipped, although the success log still prints. A missing class or any other throwable is
     * logged for that placement alone, so the remaining providers are still built.
     */
    private fun setupProviderPlacementPlugins(providerPlacements: List<ProviderPlacement>){
        Logger.d("called")
        this.providerPlacements = providerPlacements
        plugins.clear()
        this.providerPlacements?.forEach {
            try {
                val plugin: AddedNativeAdMediationPlugin? = when(it.providerNameKey){
                    ADPOPCORN_PROVIDER_NAME -> Class.forName("biz.fenmeren.added.sdk.plugin.adpopcorn.AddedNativeAdMediationPluginAdPopcorn").getConstructor(String::class.java, String::class.java).newInstance(it.providerAppKey, it.providerPlacementId) as AddedNativeAdMediationPlugin
                    else -> null
                }
                if(plugin != null){
                    plugins.add(plugin)
                }
                Logger.i("${it.providerName} ${it.providerPlacementId.substring(0, 4)} plugin is set")
            }catch (e: ClassNotFoundException){
                val pluginName = when(it.providerNameKey){
                    ADPOPCORN_PROVIDER_NAME -> "AdPopcorn"
                    else -> "Unknown"
                }
                Logger.e("need to add $pluginName plugin: $e")
            }catch (t: Throwable){
                Logger.e(t.stackTraceToString())
            }
        }
    }

    /**
     * Read at each internalStartAd, so a change affects only later loads.
     */
    override fun setUserProperty(userProperty: UserProperty){
        Logger.d("called")
        this.userProperty = userProperty
    }

    override fun getUserProperty(): UserProperty? = userProperty

    override fun getAppKey(): String? = appKey

    override fun getPlacementKey(): String? = placementKey

    private var eventListener: EventListener? = null

    private fun setState(newState: State){
        Logger.d("status: $state => $newState")
        state = newState
    }

    private fun readyToLoadAd(): Boolean{
        // LOADED counts as loadable, so startAd on a loaded view starts a fresh load.
        return state == State.READY_TO_LOAD || state == State.LOADED
    }

    /**
     * Used only by stopAd, to decide whether to clear a pending start.
     */
    private fun readyToStartAd(): Boolean{
        return state == State.LOADED
    }

    private fun currentlyLoadingAd(): Boolean{
        return state == State.LOADING
    }

    /**
     * Refuses to start a second load while one is in flight. It then puts the user fields into
     * additional info and always begins at the first plugin in the run order.
     */
    private fun internalStartAd(){
        Logger.d("called")
        if(runPlugins.size == 0){
            Logger.w("no plugin. Please check server settings for placement key: $placementKey")
            return
        }
        if(currentlyLoadingAd()){
            Logger.i("already loading ad")
            return
        }
        setState(State.LOADING)

        // The user fields go into the stored additionalInfo object itself, not into a copy made
        // here. Without a customization, a fresh object is built and stored.
        val paramAdditionalInfo = additionalInfo ?: AddedNativeAdMediationPluginAdditionalInfo("").also { additionalInfo = it }
        userProperty?.let { p ->
            p.userId?.let {
                paramAdditionalInfo.put(AddedAdMediationPluginAdditionalInfoKey.USER_ID, it)
            }
            p.country?.let {
                paramAdditionalInfo.put(AddedAdMediationPluginAdditionalInfoKey.USER_COUNTRY, it)
            }
            p.gender?.let {
                paramAdditionalInfo.put(AddedAdMediationPluginAdditionalInfoKey.USER_GENDER, it)
            }
            p.language?.let {
                paramAdditionalInfo.put(AddedAdMediationPluginAdditionalInfoKey.USER_LANGUAGE, it)
            }
            p.yearOfBirth?.let {
                paramAdditionalInfo.put(AddedAdMediationPluginAdditionalInfoKey.USER_YEAR_OF_BIRTH, it)
            }
        }
        runCurrentPluginIndex = 0
        val debugStr = StringBuilder()
        debugStr.append("runPlugins(${runPlugins.size}): ")
        runPlugins.forEach {
            debugStr.append("[${it.networkName} ${it.providerPlacementId()}]")
        }
        debugStr.append(", runCurrentPluginIndex: $runCurrentPluginIndex")
        Logger.d(debugStr.toString())
        requestLoadingAd(runPlugins, runCurrentPluginIndex, paramAdditionalInfo)
    }

    /**
     * start showing ad
     */
    override fun startAd(){
        Logger.d("called")
        Logger.d("status: $state")
        // In CREATED or LOADING, this only queues the start; internalSetup or onLoad calls startAd
        // again later.
        if(!readyToLoadAd()){
            Logger.i("setting to execute load after initialized")
            toStart = true
            return
        }
        if(runPlugins.size == 0){
            Logger.w("no plugin. Please check server settings for placement key: $placementKey")
            eventListener?.onAdStartFailed(ErrorCode.NO_PLUGIN)
            return
        }
        // When the index is already past the last plugin, returns without notifying the listener.
        if(runCurrentPluginIndex >= runPlugins.size){
            Logger.w("no more plugin. Please check server settings for placement key: $placementKey")
            return
        }
        internalStartAd()
    }

    /**
     * load ad. but not supported
     */
    override fun loadAd() {
        // not supported
    }

    /**
     * Sets the plugin up with the context and this view for both of its view arguments, applies
     * binding ids if any and stamps the request time before starting. The result comes back
     * through onLoad or onLoadFail.
     */
    private fun requestLoadingAd(
        plugins: List<AddedNativeAdMediationPlugin>,
        index: Int,
        additionalInfo: AddedNativeAdMediationPluginAdditionalInfo
    ){
        Logger.d("called")
        val plugin = plugins[index]
        plugin.setupNativeAd(context, this, this, additionalInfo)
        bindingIds?.let{
            plugin.setBindingIds(it.containerLayoutId, it.titleId, it.descriptionId, it.iconId, it.imageId, it.callToActionId)
        }
        runRequestTime = System.currentTimeMillis()
        Logger.i("$placementKey ${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
        plugin.startNativeAd()
    }

    /**
     * stop ad
     */
    fun stopAd(){
        // A start deferred while nothing had loaded is dropped. All run plugins are stopped
        // and the listener is told, then reset rebuilds the plugins from the last response so the
        // view is back at READY_TO_LOAD.
        Logger.d("called")
        if(!readyToStartAd()){
            Logger.i("setting to execute start after loaded")
            toStart = false
        }
        runPlugins.forEach{
            it.internalStopNativeAd()
        }
        eventListener?.onAdStopped()
        reset()
    }

    /**
     * please call this method when Android Lifecycle is onResume().
     */
    override fun onResume() {
        // Returns before the keys are known. Only the plugin at runCurrentPluginIndex is resumed,
        // and only after a matching onPause.
        Logger.d("called")
        if(placementKey == null) return
        if(runPaused){
            val debugStr = StringBuilder()
            debugStr.append("runPlugins(${runPlugins.size}): ")
            runPlugins.forEach {
                debugStr.append("[${it.networkName} ${it.providerPlacementId()}]")
            }
            debugStr.append(", runCurrentPluginIndex: $runCurrentPluginIndex")
            Logger.d(debugStr.toString())
            runPlugins.getOrNull(runCurrentPluginIndex)?.let { p ->
                Logger.i("$placementKey ${p.networkName} ${p.providerPlacementId().substring(0, 4)}")
                p.onResumeNativeAd()
            }
            runPaused = false
        }
    }

    /**
     * please call this method when Android Lifecycle is onPause().
     */
    override fun onPause() {
        Logger.d("called")
        // Pauses only the current plugin and sets runPaused, so a second onPause without an
        // onResume does nothing.
        if(placementKey == null) return
        if(!runPaused){
            val debugStr = StringBuilder()
            debugStr.append("runPlugins(${runPlugins.size}): ")
            runPlugins.forEach {
                debugStr.append("[${it.networkName} ${it.providerPlacementId()}]")
            }
            debugStr.append(", runCurrentPluginIndex: $runCurrentPluginIndex")
            Logger.d(debugStr.toString())
            runPlugins.getOrNull(runCurrentPluginIndex)?.let { p ->
                Logger.i("$placementKey ${p.networkName} ${p.providerPlacementId().substring(0, 4)}")
                p.onPauseNativeAd()
            }
            runPaused = true
        }
    }

    /**
     * please call this method when Android Lifecycle is onDestroy().
     */
    override fun onDestroy() {
        Logger.d("called")
        // Returns if either key is unset. Otherwise it logs the current plugin and registers this
        // view as destroyed with the core; it destroys no plugins itself, which release does.
        if(appKey == null || placementKey == null) return
        val debugStr = StringBuilder()
        debugStr.append("runPlugins(${runPlugins.size}): ")
        runPlugins.forEach {
            debugStr.append("[${it.networkName} ${it.providerPlacementId()}]")
        }
        debugStr.append(", runCurrentPluginIndex: $runCurrentPluginIndex")
        Logger.d(debugStr.toString())
        runPlugins.getOrNull(runCurrentPluginIndex)?.let { p ->
            Logger.i("$placementKey ${p.networkName} ${p.providerPlacementId().substring(0, 4)}")
        }
        val addedCore = AddedCore.getInstance(appKey!!)
        addedCore.registerDestroyedPlacement(this)
    }

    /**
     * Normally, you probably do not need to call this
     */
    override fun release(){
        // Destroys every run plugin and empties runPlugins, so a later startAd reports NO_PLUGIN
        // until a setup rebuilds them.
        Logger.d("called")
        runPlugins.forEach {
            it.destroyNativeAd()
        }
        runPlugins.clear()
    }

    /**
     * onRequest - Called when an ad request is sent
     */
    override fun onRequest(plugin: AddedNativeAdMediationPlugin){
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
        // Moves the request time to when the plugin reports the request as actually sent.
        runRequestTime = System.currentTimeMillis()
    }

    /**
     * onLoad - Called when an ad loaded
     */
    override fun onLoad(plugin: AddedNativeAdMediationPlugin){
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
        // Marks LOADED, then replays any start queued while loading. Because the state is now
        // LOADED, that startAd passes readyToLoadAd and begins a new load from the first plugin.
        setState(State.LOADED)
        Logger.d("toStart: $toStart")
        if (toStart) {
            toStart = false
            startAd()
        }
    }

    /**
     * onLoadFail - Called when an ad load failed
     */
    override fun onLoadFail(plugin: AddedNativeAdMediationPlugin, errorCode: ErrorCode){
        // Destroys the failed plugin and tries the next one in the run order. With three plugins,
        // failures at 0 and 1 start plugins 1 and 2. A failure at 2 makes the index 3, equal to
        // the size, so the listener gets that last error code and reset rebuilds everything.
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)} $errorCode")
        plugin.destroyNativeAd()
        runCurrentPluginIndex++
        val debugStr = StringBuilder()
        debugStr.append("runPlugins(${runPlugins.size}): ")
        runPlugins.forEach {
            debugStr.append("[${it.networkName} ${it.providerPlacementId()}]")
        }
        debugStr.append(", runCurrentPluginIndex: $runCurrentPluginIndex")
        Logger.d(debugStr.toString())
        if(runCurrentPluginIndex >= runPlugins.size){
            Logger.i("no more plugin")
            eventListener?.onAdStartFailed(errorCode)
            reset()
            return
        }
        // The fallback is set up with the stored additionalInfo field, which internalStartAd
        // filled.
        runPlugins[runCurrentPluginIndex].let { p ->
            p.setupNativeAd(context, this, this, additionalInfo)
        }
        plugin.setupNativeAd(context, this, this, additionalInfo)
        bindingIds?.let{
            runPlugins[runCurrentPluginIndex].setBindingIds(it.containerLayoutId, it.titleId, it.descriptionId, it.iconId, it.imageId, it.callToActionId)
        }
        runRequestTime = System.currentTimeMillis()
        runPlugins[runCurrentPluginIndex].startNativeAd()
    }

    /**
     * onImpression - Called when an ad view shows
     */
    override fun onImpression(plugin: AddedNativeAdMediationPlugin){
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
        // The record is written on the IO dispatcher in a new scope, carrying the request time,
        // the current time and the plugin's position in the run order. The listener is told right
        // away, without waiting for the record.
        val requestTime = runRequestTime
        val pluginIndex = runCurrentPluginIndex
        CoroutineScope(Dispatchers.IO).launch {
            val addedCore = AddedCore.getInstance(appKey!!)
            val recorder = HistoryRecorder(addedCore.dataReplacer)
            recorder.recordProviderImpression(ProviderEventRecordData(appKey!!, placementKey!!, plugin.providerPlacementId(), requestTime, System.currentTimeMillis(), pluginIndex))
        }
        eventListener?.onAdStarted()
    }

    /**
     * onClick - Called when an ad view on click
     */
    override fun onClick(plugin: AddedNativeAdMediationPlugin){
        Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
        // Same recording path as onImpression, but as a click record, followed at once by
        // onAdClicked.
        val requestTime = runRequestTime
        val pluginIndex = runCurrentPluginIndex
        CoroutineScope(Dispatchers.IO).launch {
            val addedCore = AddedCore.getInstance(appKey!!)
            val recorder = HistoryRecorder(addedCore.dataReplacer)
            recorder.recordProviderClick(ProviderEventRecordData(appKey!!, placementKey!!, plugin.providerPlacementId(), requestTime, System.currentTimeMillis(), pluginIndex))
        }
        eventListener?.onAdClicked()
    }
}
