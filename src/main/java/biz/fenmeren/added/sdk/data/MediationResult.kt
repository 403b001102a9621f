/*
 * Records the item a Mediator chose, its index in the list and the strategy used.
 */
package biz.fenmeren.added.sdk.data

class MediationResult(val mediationStrategy: MediationStrategy,
                      val mediationItem: MediationItem,
                      val mediationIndex: Int) {
}
