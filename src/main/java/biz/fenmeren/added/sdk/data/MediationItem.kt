/*
 * Pairs an ordered list of provider placements with a portion that weights random selection in
 * Mediator.
 */
package biz.fenmeren.added.sdk.data

class MediationItem(val orderOfProviderPlacementKeys: List<ProviderPlacement>,
                    val portion: Float) {

}
