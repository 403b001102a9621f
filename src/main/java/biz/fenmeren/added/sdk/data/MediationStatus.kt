/*
 * Value type holding an integer strategy, a mediation item and a provider placement index.
 */
package biz.fenmeren.added.sdk.data

data class MediationStatus(val mediationStrategy: Int,
                           val mediationItem: MediationItem,
                           val providerPlacementIndex: Int) {
}
