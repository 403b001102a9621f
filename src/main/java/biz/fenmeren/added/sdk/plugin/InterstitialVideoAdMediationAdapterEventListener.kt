package biz.fenmeren.added.sdk.plugin

/**
 * インタースティシャル動画広告メディエーションイベントリスナ
 */
interface InterstitialVideoAdMediationAdapterEventListener {
    /**
     * 広告リクエストのイベント
     * @param plugin プラグイン
     */
    fun onRequest(plugin: AddedInterstitialVideoAdMediationPlugin)

    /**
     * 広告ロードのイベント
     * @param plugin プラグイン
     */
    fun onLoad(plugin: AddedInterstitialVideoAdMediationPlugin)

    /**
     * 広告ロード失敗のイベント
     * @param plugin プラグイン
     * @param errorCode エラーコード
     */
    fun onLoadFail(plugin: AddedInterstitialVideoAdMediationPlugin, errorCode: ErrorCode)

    /**
     * 広告オープンのイベント
     * @param plugin プラグイン
     */
    fun onOpen(plugin: AddedInterstitialVideoAdMediationPlugin)

    /**
     * 広告オープン失敗のイベント
     * @param plugin プラグイン
     * @param errorCode エラーコード
     */
    fun onOpenFail(plugin: AddedInterstitialVideoAdMediationPlugin, errorCode: ErrorCode)

    /**
     * 広告クローズのイベント
     * @param plugin プラグイン
     */
    fun onClose(plugin: AddedInterstitialVideoAdMediationPlugin)

    /**
     * 広告インプレッションのイベント
     * @param plugin プラグイン
     */
    fun onImpression(plugin: AddedInterstitialVideoAdMediationPlugin)

    /**
     * 広告タップのイベント
     * @param plugin プラグイン
     */
    fun onClick(plugin: AddedInterstitialVideoAdMediationPlugin)
}
