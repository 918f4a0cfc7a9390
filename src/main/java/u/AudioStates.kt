/*
 * Audio source states that become ints by ordinal: 0, 1 and 2 in declared order.
 */
package u

object AudioStates {
    enum class State { CONFIGURED, STARTED, RELEASED }

    // A source not yet configured has no state, and counts as -1.
    fun stateOf(state: State?) = state?.ordinal ?: -1
}
