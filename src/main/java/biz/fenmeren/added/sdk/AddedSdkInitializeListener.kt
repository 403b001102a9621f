/*
 * Callback interface told which appKey finished SDK initialization.
 */
package biz.fenmeren.added.sdk

public interface AddedSdkInitializeListener {
    public fun onInitializeFinished(appKey: String)
}
