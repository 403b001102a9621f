/*
 * Serializable holder for an app key and a placement key.
 */
package biz.fenmeren.added.sdk.webinterface

import kotlinx.serialization.Serializable

@Serializable
data class AddedWebAppInterfaceParam(
    val appKey: String,
    val placementKey: String,
)
