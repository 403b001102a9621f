package biz.fenmeren.added.sdk.plugin

/**
 * ワンライン広告メディエーションイベントリスナ
 */
interface OneLineAdMediationAdapterEventListener {
    /**
     * 広告リクエストのイベント
     * @param plugin プラグイン
     */
    fun onRequest(plugin: AddedOneLineAdMediationPlugin)

    /**
     * 広告ロードのイベント
     * @param plugin プラグイン
     */
    fun onLoad(plugin: AddedOneLineAdMediationPlugin)

    /**
     * 広告ロード失敗のイベント
     * @param plugin プラグイン
     * @param errorCode エラーコード
     */
    fun onLoadFail(plugin: AddedOneLineAdMediationPlugin, errorCode: ErrorCode)

    /**
     * 広告インプレッションのイベント
     * @param plugin プラグイン
     */
    fun onImpression(plugin: AddedOneLineAdMediationPlugin)

    /**
     * 広告タップのイベント
     * @param plugin プラグイン
     */
    fun onClick(plugin: AddedOneLineAdMediationPlugin)
}
