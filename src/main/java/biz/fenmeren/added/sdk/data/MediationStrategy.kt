/*
 * Lists the ways Mediator picks an item: WATERFALL takes the first item, and the other two make a
 * weighted random draw.
 */
package biz.fenmeren.added.sdk.data

enum class MediationStrategy {
  WATERFALL, PERMUTATIONS, WEIGHTED_ROUND_ROBIN
}
