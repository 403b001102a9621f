/*
 * Serializable data class that holds a single requestId string.
 */
package biz.fenmeren.added.sdk.util

import kotlinx.serialization.Serializable

@Serializable
data class RequestRecordResponse(
    val requestId: String,
)
