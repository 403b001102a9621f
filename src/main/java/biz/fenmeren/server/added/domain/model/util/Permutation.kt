/*
 * Turns a mediation strategy, provider placements and per-item numbers into weighted mediation
 * items: one score-sorted order, every ordering, or every rotation.
 */
package biz.fenmeren.server.added.domain.model.util

import biz.fenmeren.added.sdk.data.MediationItem
import biz.fenmeren.added.sdk.data.MediationStrategy
import biz.fenmeren.added.sdk.data.ProviderPlacement

/**
 * Each remaining element is moved onto fin in turn; empty input yields one empty ordering.
 */
fun <T> permutation(
    el: List<T>,
    fin: List<T> = emptyList(),
    sub: List<T> = el,
): List<List<T>> =
    if (sub.isEmpty()) listOf(fin) else sub.flatMap { permutation(el, fin + it, sub - it) }

fun makeMediationItems(
    mediationStrategy: MediationStrategy,
    providerPlacements: List<ProviderPlacement>,
    mediationData: List<Float> = emptyList(),
): List<MediationItem> {
    return when (mediationStrategy) {
        MediationStrategy.WATERFALL -> {
            val tmp = mutableMapOf<Float, MutableList<Int>>()
            // A repeated score keeps every index, in index order.
            mediationData.forEachIndexed { index, item ->
                tmp.getOrPut(item) { mutableListOf() }.add(index)
            }

            val order = mutableListOf<ProviderPlacement>()
            // Ascending scores: data [0.5, 0.2] gives placements [1, 0].
            tmp.keys
                .sorted()
                .forEach {
                    tmp[it]!!.forEach { index -> order.add(providerPlacements[index]) }
                }
            listOf(
                MediationItem(order, 1f),
            )
        }

        MediationStrategy.PERMUTATIONS -> {
            val permutations = permutation(providerPlacements)
            // zip stops at the shorter list, pairing weights with orderings in generation order.
            permutations.zip(mediationData).map { MediationItem(it.first, it.second) }
        }

        MediationStrategy.WEIGHTED_ROUND_ROBIN -> {
            // Rotation by index: [a, b, c] at index 1 gives [b, c, a].
            val roundRobinCandidates = providerPlacements.mapIndexed { index, _ -> providerPlacements.drop(index) + providerPlacements.take(index) }
            roundRobinCandidates.zip(mediationData).map { MediationItem(it.first, it.second) }
        }
    }
}
