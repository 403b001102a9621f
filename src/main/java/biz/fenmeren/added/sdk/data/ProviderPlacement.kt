/*
 * Holds the keys and identifiers for one provider's placement, stored as entries in a
 * MediationItem's ordered list.
 */
package biz.fenmeren.added.sdk.data

class ProviderPlacement(val key: String,
                        val providerNameKey: String,
                        val providerName: String,
                        val providerAppKey: String,
                        val providerPlacementId: String) {
}
