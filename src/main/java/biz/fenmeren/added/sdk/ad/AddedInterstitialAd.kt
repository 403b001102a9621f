/*
 * Runs one interstitial ad placement. It waits for the core SDK's init response, turns that
 * placement's provider list and mediation data into an ordered list of provider plugins, then
 * tries those plugins one after another until one loads, and shows that one on request. Control
 * runs initialize → setup → setupMediation, which builds the plugins, picks the order and sets
 * READY_TO_LOAD. After that, loadAd → internalLoadAd → requestLoadingAd starts the first request,
 * and the plugin callbacks (onLoad, onLoadFail, onOpen and the rest) drive everything that
 * follows. Every path shares state, runPlugins and runCurrentPluginIndex, while toLoad and toStart
 * keep calls made too early so that setup and onLoad can replay them. A run that uses up every
 * plugin calls reset, which rebuilds everything from the stored placementResponse.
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
import biz.fenmeren.added.sdk.plugin.AddedAdMediationPluginAdditionalInfoKey
import biz.fenmeren.added.sdk.plugin.AddedInterstitialAdMediationPlugin
import biz.fenmeren.added.sdk.plugin.AddedInterstitialAdMediationPluginAdditionalInfo
import biz.fenmeren.added.sdk.plugin.ADPOPCORN_PROVIDER_NAME
import biz.fenmeren.added.sdk.plugin.ErrorCode
import biz.fenmeren.added.sdk.plugin.InterstitialAdMediationAdapterEventListener
import biz.fenmeren.added.sdk.util.HistoryRecorder
import biz.fenmeren.added.sdk.util.ProviderEventRecordData
import biz.fenmeren.server.added.domain.model.util.makeMediationItems
import biz.fenmeren.server.added.domain.model.util.permutation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Constructing an instance calls initialize at once. If the core for appKey is not yet
 * initialized, the object registers itself with the core and stays in CREATED until setup is
 * called on it.
 */
public class AddedInterstitialAd(
  private val context: Context,
  private val appKey: String,
  private val placementKey: String,
) : Placement, InterstitialAdMediationAdapterEventListener {
  /**
   * onAdLoadFailed is sent in three cases: no plugin is configured, every plugin in the run failed
   * to load, or a plugin failed to open.
   */
  public interface EventListener {
    public fun onInitialized()
    public fun onAdLoaded()
    public fun onAdLoadFailed(errorCode: ErrorCode)
    public fun onAdOpened()
    public fun onAdClosed()
    public fun onAdClicked()
  }

  /**
   * CREATED lasts until setup runs. READY_TO_LOAD follows setup or a show attempt. LOADING means a
   * plugin request is outstanding, and LOADED means a plugin reported onLoad. Only setup (also
   * reached through reset) and internalStartAd return the state to READY_TO_LOAD.
   */
  public enum class State {
    CREATED,
    READY_TO_LOAD,
    LOADING,
    LOADED,
  }

  // region placement data
  private var mediationStrategy: MediationStrategy? = null
  /**
   * Set by the most recent setup, and replaced every time reset runs setup again.
   */
  private var providerPlacements: List<ProviderPlacement>? = null
  private var mediation: List<MediationItem>? = null
  // endregion

  // region user property
  private var userProperty: UserProperty? = null
  // endregion

  private var additionalInfo: AddedInterstitialAdMediationPluginAdditionalInfo? = null
  /**
   * Every plugin instantiated for the placement, in server order. runPlugins is the subset
   * arranged in the order the mediation picked.
   */
  private val plugins: MutableList<AddedInterstitialAdMediationPlugin> = mutableListOf()

  /**
   * Set when loadAd is called before READY_TO_LOAD. It is consumed by setup and cleared by
   * internalLoadAd.
   */
  private var toLoad = false
  /**
   * Set when startAd is called before LOADED, and consumed by onLoad, which calls startAd again.
   */
  private var toStart = false

  // region status
  private var state: State = State.CREATED
  // endregion

  private var placementResponse: PlacementResponse? = null

  // region ad run data
  private var runPaused = false
  /**
   * Plugins in try order for the current run, filled by setupMediationByStrategy. It is emptied by
   * release.
   */
  private val runPlugins: MutableList<AddedInterstitialAdMediationPlugin> = mutableListOf()
  /**
   * Position in runPlugins of the plugin loading or loaded now. It is advanced only by onLoadFail,
   * and a value equal to runPlugins.size means every plugin has been tried.
   */
  private var runCurrentPluginIndex = 0
  /**
   * Index of the mediation item the Mediator chose on the last setup.
   */
  private var runMediationIndex = 0
  /**
   * Milliseconds when the current plugin's request began. It is sent, together with
   * runCurrentPluginIndex, in impression and click records.
   */
  private var runRequestTime: Long = 0
  // endregion

  // region event listener
  private var eventListener: EventListener? = null
  // endregion

  // region initialization
  public fun setEventListener(listener: EventListener) {
    eventListener = listener
    // A setup that already ran, from init before any listener existed, is reported here.
    if (state != State.CREATED) listener.onInitialized()
  }
  // endregion

  // region Placement
  init {
    // appKey and placementKey are constructor properties, so they are already assigned when this
    // init block runs.
    initialize(
      appKey,
      placementKey,
    )
  }

  override fun initialize(
    appKey: String,
    placementKey: String,
  ) {
    Logger.d("called")
    val addedCore = AddedCore.getInstance(appKey)
    addedCore.registerPlacement(this)
    Logger.d("setting $appKey $placementKey as placement")
    if (addedCore.isInitialized) {
      // If the key is missing from the init response, the method logs and returns with the state
      // left at CREATED. From then on, loadAd only ever sets toLoad.
      val placementResponse = addedCore.initResponse.placements.find { p ->
        p.key == placementKey
      }
      if (placementResponse == null) {
        Logger.e("Placement key $placementKey is not found in init response")
        return
      }
      Logger.d("setup $appKey $placementKey as placement")
      setup(placementResponse)
    } else {
      Logger.d("adding $appKey $placementKey as placement to setup")
      // Until the core calls setup with this placement's response, the state stays CREATED.
      addedCore.addPlacementToSetup(this)
    }
  }

  private fun reset() {
    Logger.d("called")
    // Does nothing if setup never ran. Otherwise it rebuilds the plugins, runs mediation again
    // (which may choose another order), sets READY_TO_LOAD and fires onInitialized again.
    placementResponse?.let { setup(it) }
  }

  override fun setup(placementResponse: PlacementResponse) {
    Logger.d("called")

    // Kept so that reset can repeat this whole setup.
    this.placementResponse = placementResponse

    // region customization
    if (placementResponse.placementCustomizations != null) {
      // When the response has no customization, the previous additionalInfo is kept, because the
      // field is not cleared.
      setCustomization(placementResponse.placementCustomizations)
    }
    // endregion

    // region mediation
    val providerPlacements = placementResponse.providerPlacements.map { item ->
      ProviderPlacement(
        item.key,
        item.providerNameKey,
        item.providerName,
        item.providerAppKey,
        item.providerPlacementId,
      )
    }
    // Only the size of the permutations is used, to check mediationData under the PERMUTATIONS
    // strategy.
    val permutations = permutation(providerPlacements)
    // The server sends the strategy as an ordinal. An out-of-range value, or mediationData of the
    // wrong size, falls back to WATERFALL. For example, with 3 provider placements,
    // WEIGHTED_ROUND_ROBIN needs exactly 3 mediationData entries, so 2 entries give WATERFALL.
    val mediationStrategy =
      if (placementResponse.mediationStrategy < 0 ||
        placementResponse.mediationStrategy >= MediationStrategy.entries.size
      ) {
        Logger.i("placement key $placementKey has invalid mediation strategy. setting as default")
        MediationStrategy.WATERFALL
      } else if (placementResponse.mediationStrategy == MediationStrategy.PERMUTATIONS.ordinal &&
        placementResponse.mediationData.size != permutations.size
      ) {
        Logger.i("placement key $placementKey has invalid mediation data. setting as default")
        MediationStrategy.WATERFALL
      } else if (placementResponse.mediationStrategy == MediationStrategy.WEIGHTED_ROUND_ROBIN.ordinal &&
        placementResponse.mediationData.size != providerPlacements.size
      ) {
        Logger.i("placement key $placementKey has invalid mediation data. setting as default")
        MediationStrategy.WATERFALL
      } else {
        // A valid ordinal indexes entries directly, so the server's numbering must follow the
        // enum's declaration order.
        MediationStrategy.entries[placementResponse.mediationStrategy]
      }
    val mediation = makeMediationItems(
      mediationStrategy,
      providerPlacements,
      placementResponse.mediationData,
    )
    // The plugins must exist before mediation runs, because setupMediationByStrategy matches them
    // by placement id.
    setupMediation(mediationStrategy, providerPlacements, mediation)
    // endregion

    eventListener?.onInitialized()

    Logger.d("toLoad: $toLoad")
    // Replays a load requested before setup. loadAd now finds READY_TO_LOAD; if the run has no
    // plugins, internalLoadAd reports NO_PLUGIN.
    if (toLoad) {
      toLoad = false
      loadAd()
    }
  }

  private fun setupMediation(
    mediationStrategy: MediationStrategy,
    providerPlacements: List<ProviderPlacement>,
    mediation: List<MediationItem>,
  ) {
    Logger.d("called")
    setupProviderPlacementPlugins(providerPlacements)
    setupMediationByStrategy(mediationStrategy, plugins, mediation)
    // READY_TO_LOAD is set even when no plugin was built. The empty case is reported only when a
    // load is attempted.
    setState(State.READY_TO_LOAD)
  }

  private fun setCustomization(customizationString: String) {
    Logger.d("called")
    additionalInfo = AddedInterstitialAdMediationPluginAdditionalInfo(customizationString)
  }

  private fun setupMediationByStrategy(
    mediationStrategy: MediationStrategy,
    plugins: List<AddedInterstitialAdMediationPlugin>,
    mediation: List<MediationItem>,
  ) {
    Logger.d("called")
    this.mediationStrategy = mediationStrategy
    this.mediation = mediation

    // The Mediator picks one mediation item and its index. That item's
    // orderOfProviderPlacementKeys gives the order in which plugins are tried.
    val mediator = Mediator(mediationStrategy, mediation)
    val mediationResult = mediator.getMediationResult()
    runMediationIndex = mediationResult.mediationIndex
    runPlugins.clear()
    // Keys with no instantiated plugin are dropped, so runPlugins can be shorter than the order,
    // or empty. If two plugins share an id, find takes the first one.
    mediationResult.mediationItem.orderOfProviderPlacementKeys.forEach { providerPlacementKey ->
      val plugin = plugins.find { plugin ->
        plugin.providerPlacementId() == providerPlacementKey.providerPlacementId
      }
      if (plugin != null) {
        runPlugins.add(plugin)
      }
    }
    runCurrentPluginIndex = 0

    val debugStr = StringBuilder()
    debugStr.append("runPlugins(${runPlugins.size}): ")
    runPlugins.forEach { pluginItem ->
      debugStr.append("[${pluginItem.networkName} ${pluginItem.providerPlacementId()}]")
    }
    debugStr.append(", runCurrentPluginIndex: $runCurrentPluginIndex")
    Logger.d(debugStr.toString())
  }

  private fun setupProviderPlacementPlugins(providerPlacements: List<ProviderPlacement>) {
    Logger.d("called")
    this.providerPlacements = providerPlacements
    // Cleared so that a repeated setup through reset rebuilds the list instead of appending to it.
    plugins.clear()
    this.providerPlacements?.forEach { providerPlacement ->
      try {
        // provider plugins are looked up by reflection
        val plugin =
          if (providerPlacement.providerNameKey == ADPOPCORN_PROVIDER_NAME) {
            Class.forName("biz.fenmeren.added.sdk.plugin.adpopcorn.AddedInterstitialAdMediationPluginAdPopcorn")
              .getConstructor(
                String::class.java,
                String::class.java,
              )
              .newInstance(
                providerPlacement.providerAppKey,
                providerPlacement.providerPlacementId,
              ) as AddedInterstitialAdMediationPlugin
          } else {
            null
          }
        if (plugin != null) {
          plugins.add(plugin)
        }

        Logger.i(
          "${providerPlacement.providerName} ${providerPlacement.providerPlacementId.substring(
            0,
            4,
          )} plugin is set",
        )
      } catch (e: ClassNotFoundException) {
        val pluginName =
          if (providerPlacement.providerNameKey == ADPOPCORN_PROVIDER_NAME) {
            "AdPopcorn"
          } else {
            "Unknown"
          }
        Logger.e("need to add $pluginName plugin: $e")
      } catch (t: Throwable) {
        // Other failures, such as from the constructor or the cast, are logged, and the loop
        // continues with the next provider.
        Logger.e(t.stackTraceToString())
      }
    }
  }
  // endregion

  // region Placement
  override fun getAppKey(): String = appKey

  override fun getPlacementKey(): String = placementKey
  // endregion

  // region user property
  override fun setUserProperty(userProperty: UserProperty) {
    Logger.d("called")
    this.userProperty = userProperty
  }

  override fun getUserProperty(): UserProperty? = userProperty
  // endregion

  // region status
  private fun setState(state: State) {
    Logger.d("status: ${this.state} => $state")
    this.state = state
  }

  private fun readyToLoadAd(): Boolean = state == State.READY_TO_LOAD

  private fun readyToStartAd(): Boolean = state == State.LOADED

  private fun currentlyLoadingAd(): Boolean = state == State.LOADING
  // endregion

  // region load
  private fun internalLoadAd() {
    Logger.d("called")

    // Clears any pending request, since this call carries it out.
    toLoad = false

    // With no plugins, NO_PLUGIN is reported and the state stays READY_TO_LOAD.
    if (runPlugins.size == 0) {
      Logger.w("no plugin. Please check server settings for placement key: $placementKey")
      eventListener?.onAdLoadFailed(ErrorCode.NO_PLUGIN)
      return
    }

    if (currentlyLoadingAd()) {
      Logger.i("already loading ad")
      return
    }

    setState(State.LOADING)
    // Uses the customization info when present, otherwise a new empty one kept as the field. The
    // user properties below are written into that same object on every load.
    val additionalInfo = additionalInfo ?: AddedInterstitialAdMediationPluginAdditionalInfo("").also { this.additionalInfo = it }
    userProperty?.let { userProperty ->
      userProperty.userId?.let { userId ->
        additionalInfo.put(AddedAdMediationPluginAdditionalInfoKey.USER_ID, userId)
      }

      userProperty.country?.let { country ->
        additionalInfo.put(AddedAdMediationPluginAdditionalInfoKey.USER_COUNTRY, country)
      }
      userProperty.gender?.let { gender ->
        additionalInfo.put(AddedAdMediationPluginAdditionalInfoKey.USER_GENDER, gender)
      }
      userProperty.language?.let { language ->
        additionalInfo.put(AddedAdMediationPluginAdditionalInfoKey.USER_LANGUAGE, language)
      }
      userProperty.yearOfBirth?.let { yearOfBirth ->
        additionalInfo.put(
          AddedAdMediationPluginAdditionalInfoKey.USER_YEAR_OF_BIRTH,
          yearOfBirth,
        )
      }
    }

    // Every load starts again from the first plugin in the mediation order.
    runCurrentPluginIndex = 0
    val debugStr = StringBuilder()
    debugStr.append("runPlugins(${runPlugins.size}): ")
    runPlugins.forEach { pluginItem ->
      debugStr.append("[${pluginItem.networkName} ${pluginItem.providerPlacementId()}]")
    }
    debugStr.append(", runCurrentPluginIndex: $runCurrentPluginIndex")
    Logger.d(debugStr.toString())

    // Only the first plugin is requested here. Later plugins are requested from onLoadFail.
    requestLoadingAd(runPlugins, runCurrentPluginIndex, additionalInfo)
  }

  override fun loadAd() {
    Logger.d("called")

    Logger.d("status: $state")
    // In any other state (CREATED, LOADING or LOADED), the call only records toLoad, so calling
    // loadAd while LOADED reloads only once the loaded ad is started.
    if (!readyToLoadAd()) {
      Logger.i("setting to execute load after initialized")
      toLoad = true
      return
    }

    internalLoadAd()
  }

  private fun requestLoadingAd(
    plugins: List<AddedInterstitialAdMediationPlugin>,
    index: Int,
    additionalInfo: AddedInterstitialAdMediationPluginAdditionalInfo,
  ) {
    Logger.d("called")
    // The caller has already checked that plugins is not empty, so index 0 is always valid here.
    val plugin = plugins[index]
    // Set up again before every load, with this object as listener, so the plugin's callbacks come
    // back to the methods below.
    plugin.setupInterstitialAd(
      context,
      this,
      additionalInfo,
    )
    // Stamped before the request is made. onRequest can later overwrite the value.
    runRequestTime = System.currentTimeMillis()
    Logger.i(
      "$placementKey ${plugin.networkName} ${plugin.providerPlacementId()
        .substring(0, 4)}",
    )
    plugin.loadInterstitialAd()
  }
  // endregion

  // region start
  private fun internalStartAd() {
    Logger.d("called")

    toStart = false
    runPaused = false

    // Polls on the main thread, with the plugin callbacks, until either every plugin has been
    // tried or the state is LOADED. When nothing is loading, it calls loadAd, which only starts a
    // load in READY_TO_LOAD. Each pass waits 1 s, or 2 s while a load is in progress. startAd only
    // calls this method once the state is LOADED.
    CoroutineScope(Dispatchers.Main).launch {
      // poll until an ad is loaded or no plugin is left
      while (!(runCurrentPluginIndex >= runPlugins.size) && !readyToStartAd()) {
        if (currentlyLoadingAd()) {
          Logger.i("waiting for loading ad")
          delay(1000)
        } else {
          Logger.i("need to load ad")
          loadAd()
        }
        delay(1000)
      }

      val debugStr = StringBuilder()
      debugStr.append("runPlugins(${runPlugins.size}): ")
      runPlugins.forEach { pluginItem ->
        debugStr.append("[${pluginItem.networkName} ${pluginItem.providerPlacementId()}]")
      }
      debugStr.append(", runCurrentPluginIndex: $runCurrentPluginIndex")
      Logger.d(debugStr.toString())

      // Shows an ad only if a plugin is still left in the run.
      if (!(runCurrentPluginIndex >= runPlugins.size)) {
        val currentPlugin = runPlugins[runCurrentPluginIndex]
        Logger.i(
          "$placementKey ${currentPlugin.networkName} ${currentPlugin.providerPlacementId()
            .substring(0, 4)}",
        )
        currentPlugin.startInterstitialAd()
      }

      // Set as soon as startInterstitialAd returns, without waiting for onClose, so the next
      // loadAd can proceed; one asked for while the ad was loading or loaded runs now.
      setState(State.READY_TO_LOAD)
      if (toLoad) loadAd()
    }
  }

  override fun startAd() {
    Logger.d("called")

    // Records the request. onLoad calls startAd again once a plugin loads.
    if (!readyToStartAd()) {
      Logger.i("setting to execute start after loaded")
      toStart = true
      return
    }

    if (runPlugins.size == 0) {
      Logger.w("no plugin. Please check server settings for placement key: $placementKey")
      eventListener?.onAdLoadFailed(ErrorCode.NO_PLUGIN)
      return
    }

    if (runCurrentPluginIndex >= runPlugins.size) {
      Logger.w("no more plugin. Please check server settings for placement key: $placementKey")
      return
    }

    // internalStartAd then launches its own coroutine for the polling.
    CoroutineScope(Dispatchers.Main).launch {
      internalStartAd()
    }
  }
  // endregion

  // region life cycle
  override fun onResume() {
    Logger.d("called")

    // runPaused makes repeated onPause/onResume calls reach the plugin only once per pause.
    // internalStartAd also clears runPaused.
    if (runPaused) {
      val debugStr = StringBuilder()
      debugStr.append("runPlugins(${runPlugins.size}): ")
      runPlugins.forEach { pluginItem ->
        debugStr.append("[${pluginItem.networkName} ${pluginItem.providerPlacementId()}]")
      }
      debugStr.append(", runCurrentPluginIndex: $runCurrentPluginIndex")
      Logger.d(debugStr.toString())

      // getOrNull is used because the index can equal runPlugins.size once every plugin has been
      // tried.
      val currentPlugin = runPlugins.getOrNull(runCurrentPluginIndex)
      if (currentPlugin != null) {
        Logger.i(
          "$placementKey ${currentPlugin.networkName} ${currentPlugin.providerPlacementId()
            .substring(0, 4)}",
        )
        currentPlugin.onResumeInterstitialAd()
      }
      runPaused = false
    }
  }

  override fun onPause() {
    Logger.d("called")

    if (!runPaused) {
      val debugStr = StringBuilder()
      debugStr.append("runPlugins(${runPlugins.size}): ")
      runPlugins.forEach { pluginItem ->
        debugStr.append("[${pluginItem.networkName} ${pluginItem.providerPlacementId()}]")
      }
      debugStr.append(", runCurrentPluginIndex: $runCurrentPluginIndex")
      Logger.d(debugStr.toString())

      val currentPlugin = runPlugins.getOrNull(runCurrentPluginIndex)
      if (currentPlugin != null) {
        Logger.i(
          "$placementKey ${currentPlugin.networkName} ${currentPlugin.providerPlacementId()
            .substring(0, 4)}",
        )
        currentPlugin.onPauseInterstitialAd()
      }
      runPaused = true
    }
  }

  /**
   * Only logs and registers this placement with the core as destroyed. The plugins are torn down
   * in release.
   */
  override fun onDestroy() {
    Logger.d("called")

    val debugStr = StringBuilder()
    debugStr.append("runPlugins(${runPlugins.size}): ")
    runPlugins.forEach { pluginItem ->
      debugStr.append("[${pluginItem.networkName} ${pluginItem.providerPlacementId()}]")
    }
    debugStr.append(", runCurrentPluginIndex: $runCurrentPluginIndex")
    Logger.d(debugStr.toString())

    val currentPlugin = runPlugins.getOrNull(runCurrentPluginIndex)
    if (currentPlugin != null) {
      Logger.i(
        "$placementKey ${currentPlugin.networkName} ${currentPlugin.providerPlacementId()
          .substring(0, 4)}",
      )
    }
    AddedCore.getInstance(appKey).registerDestroyedPlacement(this)
  }

  /**
   * Destroys only the plugins in runPlugins and then empties that list, so later loads report
   * NO_PLUGIN until setup runs again.
   */
  override fun release() {
    Logger.d("called")

    runPlugins.forEach { pluginItem ->
      pluginItem.destroyInterstitialAd()
    }
    runPlugins.clear()
  }
  // endregion

  // region Ad callbacks
  public override fun onRequest(plugin: AddedInterstitialAdMediationPlugin) {
    Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
    // The plugin's own request start replaces the time stamped in requestLoadingAd.
    runRequestTime = System.currentTimeMillis()
  }

  public override fun onLoad(plugin: AddedInterstitialAdMediationPlugin) {
    Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")

    // LOADED lets startAd go ahead, and a pending toStart is replayed below.
    setState(State.LOADED)
    eventListener?.onAdLoaded()

    Logger.d("toStart: $toStart")
    if (toStart) {
      toStart = false
      startAd()
    }
  }

  public override fun onLoadFail(
    plugin: AddedInterstitialAdMediationPlugin,
    errorCode: ErrorCode,
  ) {
    Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)} $errorCode")

    // destroy current plugin
    plugin.destroyInterstitialAd()

    // check next plugin
    runCurrentPluginIndex++
    val debugStr = StringBuilder()
    debugStr.append("runPlugins(${runPlugins.size}): ")
    runPlugins.forEach { pluginItem ->
      debugStr.append("[${pluginItem.networkName} ${pluginItem.providerPlacementId()}]")
    }
    debugStr.append(", runCurrentPluginIndex: $runCurrentPluginIndex")
    Logger.d(debugStr.toString())
    // For example, with 2 runPlugins: the first failure moves the index to 1 and loads the second
    // plugin. A second failure moves it to 2, which is 2 or more, so the app gets that last error
    // code and reset rebuilds the run.
    if (runCurrentPluginIndex >= runPlugins.size) {
      Logger.i("no more plugin")
      eventListener?.onAdLoadFailed(errorCode)
      reset()
      return
    }
    val nextPlugin = runPlugins[runCurrentPluginIndex]
    // Receives the additionalInfo field directly. That is the object holding any user properties
    // internalLoadAd put there.
    nextPlugin.setupInterstitialAd(
      context,
      this,
      additionalInfo,
    )
    runRequestTime = System.currentTimeMillis()
    nextPlugin.loadInterstitialAd()
  }

  public override fun onOpen(plugin: AddedInterstitialAdMediationPlugin) {
    Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")

    eventListener?.onAdOpened()

    // Recorded on the IO dispatcher. The record carries the request time, the open time and the
    // plugin's position in the try order.
    val requestTime = runRequestTime
    val pluginIndex = runCurrentPluginIndex
    CoroutineScope(Dispatchers.IO).launch {
      HistoryRecorder(AddedCore.getInstance(appKey).dataReplacer).recordProviderImpression(
        ProviderEventRecordData(
          appKey,
          placementKey,
          plugin.providerPlacementId(),
          requestTime,
          System.currentTimeMillis(),
          pluginIndex,
        ),
      )
    }
  }

  public override fun onOpenFail(
    plugin: AddedInterstitialAdMediationPlugin,
    errorCode: ErrorCode,
  ) {
    Logger.w("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)} $errorCode")
    // An open failure reaches the app as a load failure. The state is not changed here.
    eventListener?.onAdLoadFailed(errorCode)
  }

  public override fun onClose(plugin: AddedInterstitialAdMediationPlugin) {
    Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
    eventListener?.onAdClosed()
  }

  /**
   * Only logged. Impressions are recorded from onOpen.
   */
  public override fun onImpression(plugin: AddedInterstitialAdMediationPlugin) {
    Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")
  }

  public override fun onClick(plugin: AddedInterstitialAdMediationPlugin) {
    Logger.i("${plugin.networkName} ${plugin.providerPlacementId().substring(0, 4)}")

    // The click record is written asynchronously, so onAdClicked below does not wait for it.
    val requestTime = runRequestTime
    val pluginIndex = runCurrentPluginIndex
    CoroutineScope(Dispatchers.IO).launch {
      HistoryRecorder(AddedCore.getInstance(appKey).dataReplacer).recordProviderClick(
        ProviderEventRecordData(
          appKey,
          placementKey,
          plugin.providerPlacementId(),
          requestTime,
          System.currentTimeMillis(),
          pluginIndex,
        ),
      )
    }

    eventListener?.onAdClicked()
  }
  // endregion
}
