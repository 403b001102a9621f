package biz.fenmeren.added.sdk.plugin

/**
 * ネイティブ広告メディエーションイベントリスナ
 */
interface NativeAdMediationAdapterEventListener {
    /**
     * 広告リクエストのイベント
     * @param plugin プラグイン
     */
    fun onRequest(plugin: AddedNativeAdMediationPlugin)

    /**
     * 広告ロードのイベント
     * @param plugin プラグイン
     */
    fun onLoad(plugin: AddedNativeAdMediationPlugin)

    /**
     * 広告ロード失敗のイベント
     * @param plugin プラグイン
     * @param errorCode エラーコード
     */
    fun onLoadFail(plugin: AddedNativeAdMediationPlugin, errorCode: ErrorCode)

    /**
     * 広告インプレッションのイベント
     * @param plugin プラグイン
     */
    fun onImpression(plugin: AddedNativeAdMediationPlugin)

    /**
     * 広告タップのイベント
     * @param plugin プラグイン
     */
    fun onClick(plugin: AddedNativeAdMediationPlugin)
}
