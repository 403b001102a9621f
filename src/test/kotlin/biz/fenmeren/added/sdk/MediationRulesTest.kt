/*
 * Checks how makeMediationItems turns provider placements and their scores into orderings for each
 * MediationStrategy, how Mediator picks one ordering, and how a banner plugin's additional-info
 * string is parsed. The three provider placements are alike except for their key and last field,
 * so the keys alone show each ordering. Every ordering assertion compares lists of keys in order.
 */
package biz.fenmeren.added.sdk

import biz.fenmeren.added.sdk.data.MediationItem
import biz.fenmeren.added.sdk.data.MediationStrategy
import biz.fenmeren.added.sdk.data.Mediator
import biz.fenmeren.added.sdk.data.ProviderPlacement
import biz.fenmeren.added.sdk.plugin.AddedBannerAdAnimationType
import biz.fenmeren.added.sdk.plugin.AddedBannerAdMediationPluginAdditionalInfo
import biz.fenmeren.server.added.domain.model.util.makeMediationItems
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediationRulesTest {

    private val a = ProviderPlacement("a", "ADPOPCORN", "AdPopcorn", "app", "aaaa")
    private val b = ProviderPlacement("b", "ADPOPCORN", "AdPopcorn", "app", "bbbb")
    private val c = ProviderPlacement("c", "ADPOPCORN", "AdPopcorn", "app", "cccc")

    /**
     * Reduces a MediationItem to its provider placement keys in order, for example ["b", "a",
     * "c"].
     */
    private fun keys(item: MediationItem) = item.orderOfProviderPlacementKeys.map { it.key }

    @Test
    fun waterfallOrdersPlacementsByAscendingScore() {
        // Waterfall gives one item ordered by ascending score: b at 0.2, then a at 0.5, then c at
        // 0.9.
        val items = makeMediationItems(MediationStrategy.WATERFALL, listOf(a, b, c), listOf(0.5f, 0.2f, 0.9f))
        assertEquals(1, items.size)
        assertEquals(listOf("b", "a", "c"), keys(items[0]))

        // a and c tie at 0.5 and keep their input order, so a still comes before c.
        val tied = makeMediationItems(MediationStrategy.WATERFALL, listOf(a, b, c), listOf(0.5f, 0.2f, 0.5f))
        assertEquals(listOf("b", "a", "c"), keys(tied[0]))
    }

    @Test
    fun permutationsPairEveryOrderingWithItsWeight() {
        // With two placements there are two orderings, [a, b] and [b, a], with portions 3 and 1 in
        // that order.
        val items = makeMediationItems(MediationStrategy.PERMUTATIONS, listOf(a, b), listOf(3f, 1f))
        assertEquals(listOf(listOf("a", "b"), listOf("b", "a")), items.map { keys(it) })
        assertEquals(listOf(3f, 1f), items.map { it.portion })
    }

    @Test
    fun weightedRoundRobinRotatesThePlacements() {
        // Item i begins at placement i and wraps around, so three placements give three rotations.
        val items = makeMediationItems(MediationStrategy.WEIGHTED_ROUND_ROBIN, listOf(a, b, c), listOf(1f, 1f, 1f))
        assertEquals(listOf(listOf("a", "b", "c"), listOf("b", "c", "a"), listOf("c", "a", "b")), items.map { keys(it) })
    }

    @Test
    fun mediatorTakesTheFirstItemForWaterfallAndDrawsOthersByWeight() {
        val items = listOf(MediationItem(listOf(a), 0f), MediationItem(listOf(b), 1f), MediationItem(listOf(c), 0f))
        // Waterfall takes index 0 even though item 0 has portion 0 and item 1 has the only weight.
        assertEquals(0, Mediator(MediationStrategy.WATERFALL, items).getMediationResult().mediationIndex)
        // The draw is random, so it is repeated 50 times; b is the only item with non-zero weight,
        // so every draw must land on index 1.
        repeat(50) {
            val result = Mediator(MediationStrategy.WEIGHTED_ROUND_ROBIN, items).getMediationResult()
            assertEquals(1, result.mediationIndex)
            assertEquals("b", keys(result.mediationItem)[0])
        }
    }

    @Test
    fun bannerCustomizationParsesAnimationAndBackgroundFlag() {
        // Entries are split on "&&" and each one on "::": key 1 with value 2 gives SLIDE_LEFT and
        // key 2 with value 1 gives true. Of the four entries the expected size is 2, with key 9
        // and "broken" left out.
        val info = AddedBannerAdMediationPluginAdditionalInfo("1::2&&2::1&&9::x&&broken")
        assertEquals(AddedBannerAdAnimationType.SLIDE_LEFT, info.animationType)
        assertEquals(true, info.autoBgColor)
        assertEquals(2, info.size)

        // An animation value of 99 falls back to NONE, and a background flag of "maybe" leaves
        // autoBgColor null.
        val fallback = AddedBannerAdMediationPluginAdditionalInfo("1::99&&2::maybe")
        assertEquals(AddedBannerAdAnimationType.NONE, fallback.animationType)
        assertNull(fallback.autoBgColor)
    }
}
