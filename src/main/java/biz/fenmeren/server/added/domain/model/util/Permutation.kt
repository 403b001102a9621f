/*
 * Turns a mediation strategy, provider placements and per-item numbers into weighted mediation
 * items: one score-sorted order, every ordering, or every rotation.
 */
package biz.fenmeren.server.added.domain.model.util

import biz.fenmeren.added.sdk.data.MediationItem
import biz.fenmeren.added.sdk.data.MediationStrategy
import biz.fenmeren.added.sdk.data.ProviderPlacement

/**
 * Each remaining element is moved onto prefix in turn; empty input yields one empty ordering.
 */
fun <T> permutation(
    elements: List<T>,
    prefix: List<T> = emptyList(),
    remaining: List<T> = elements,
): List<List<T>> =
    if (remaining.isEmpty()) listOf(prefix) else remaining.flatMap { permutation(elements, prefix + it, remaining - it) }

fun makeMediationItems(
    mediationStrategy: MediationStrategy,
    providerPlacements: List<ProviderPlacement>,
    mediationData: List<Float> = emptyList(),
): List<MediationItem> {
    return when (mediationStrategy) {
        MediationStrategy.WATERFALL -> {
            val indicesByScore = mutableMapOf<Float, MutableList<Int>>()
            // A repeated score keeps every index, in index order.
            mediationData.forEachIndexed { index, item ->
                indicesByScore.getOrPut(item) { mutableListOf() }.add(index)
            }

            val order = mutableListOf<ProviderPlacement>()
            // Ascending scores: data [0.5, 0.2] gives placements [1, 0].
            indicesByScore.keys
                .sorted()
                .forEach {
                    indicesByScore[it]!!.forEach { index -> order.add(providerPlacements[index]) }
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
