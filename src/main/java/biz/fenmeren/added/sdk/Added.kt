/*
 * Static entry points that forward SDK initialization, user properties and activity lifecycle
 * events to AddedCore. The lifecycle calls take no key, while user properties go to the instance
 * for one appKey.
 */
package biz.fenmeren.added.sdk

import android.content.Context

class Added {

    companion object {
        fun initialize(
            context: Context,
            appKey: String,
            listener: AddedSdkInitializeListener? = null
        ) {
            AddedCore.initialize(context, appKey, listener)
        }

        fun setUserProperty(appKey: String, userProperty: UserProperty) {
            AddedCore.getInstance(appKey).setUserProperty(userProperty)
        }

        fun onResume() {
            AddedCore.onResume()
        }

        fun onPause() {
            AddedCore.onPause()
        }

        fun onDestroy() {
            AddedCore.onDestroy()
        }
    }
}
