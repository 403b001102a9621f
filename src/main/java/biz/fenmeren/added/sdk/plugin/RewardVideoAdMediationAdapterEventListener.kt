package biz.fenmeren.added.sdk.plugin

/**
 * リワード動画広告メディエーションイベントリスナ
 */
interface RewardVideoAdMediationAdapterEventListener {
    /**
     * 広告リクエストのイベント
     * @param plugin プラグイン
     */
    fun onRequest(plugin: AddedRewardVideoAdMediationPlugin)

    /**
     * 広告ロードのイベント
     * @param plugin プラグイン
     */
    fun onLoad(plugin: AddedRewardVideoAdMediationPlugin)

    /**
     * 広告ロード失敗のイベント
     * @param plugin プラグイン
     * @param errorCode エラーコード
     */
    fun onLoadFail(plugin: AddedRewardVideoAdMediationPlugin, errorCode: ErrorCode)

    /**
     * 広告オープンのイベント
     * @param plugin プラグイン
     */
    fun onOpen(plugin: AddedRewardVideoAdMediationPlugin)

    /**
     * 広告オープン失敗のイベント
     * @param plugin プラグイン
     * @param errorCode エラーコード
     */
    fun onOpenFail(plugin: AddedRewardVideoAdMediationPlugin, errorCode: ErrorCode)

    /**
     * 広告クローズのイベント
     * @param plugin プラグイン
     */
    fun onClose(plugin: AddedRewardVideoAdMediationPlugin)

    /**
     * 広告インプレッションのイベント
     * @param plugin プラグイン
     */
    fun onImpression(plugin: AddedRewardVideoAdMediationPlugin)

    /**
     * 広告タップのイベント
     * @param plugin プラグイン
     */
    fun onClick(plugin: AddedRewardVideoAdMediationPlugin)

    /**
     * 動画再生完了のイベント
     * @param plugin プラグイン
     */
    fun onPlayComplete(plugin: AddedRewardVideoAdMediationPlugin)
}
