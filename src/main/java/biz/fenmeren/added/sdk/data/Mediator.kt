/*
 * Chooses one mediation item per call. WATERFALL takes the first item, and the other two
 * strategies draw an item at random, weighted by portion.
 */
package biz.fenmeren.added.sdk.data

class Mediator(val strategy: MediationStrategy,
               val items: List<MediationItem>) {
  fun getMediationResult(): MediationResult {
    return when(strategy) {
      MediationStrategy.WATERFALL -> {
        MediationResult(strategy, items[0], 0)
      }

      MediationStrategy.WEIGHTED_ROUND_ROBIN, MediationStrategy.PERMUTATIONS -> {
        val totalPortion = items.fold(0.0) { total, newValue ->
          total + newValue.portion
        }
        // Pick an item with probability proportional to its portion
        var random = Math.random() * totalPortion
        var index = 0
        // Example: with portions 1 and 3 and a draw of 2.5, the value goes to 1.5 and then -1.5,
        // index reaches 2, and the decrement selects item 1.
        while (random > 0.0) {
          random -= items[index].portion
          ++index
        }
        --index
        MediationResult(strategy, items[index], index)
      }
    }
  }
}
