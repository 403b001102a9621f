package biz.fenmeren.added.sdk.plugin

/**
 * スプラッシュ広告メディエーションイベントリスナ
 */
interface SplashAdMediationAdapterEventListener {
    /**
     * 広告ロードのイベント
     */
    fun onLoad()

    /**
     * 広告ロード失敗のイベント
     * @param errorCode エラーコード
     */
    fun onLoadFail(errorCode: ErrorCode)

    /**
     * 広告インプレッションのイベント
     */
    fun onImpression()
}
