// Stand-ins for androidx.fragment's obfuscated transition names: e_2 an effect of an operation, n_2 a transition record, t0_2 the transition implementation.
package androidx.fragment.app

/** A special effect; c.a is the operation it belongs to. */
class e_2(@JvmField val c: Info) {
    init {
        c.a.effects.add(this)
    }

    class Info(@JvmField val a: Operation)

    /** An operation, complete once none of its effects is left. */
    class Operation {
        @JvmField val effects = HashSet<e_2>()

        fun c(effect: e_2) {
            effects.remove(effect)
        }
    }
}

/** o: whether the transition pops the back stack. */
class n_2(@JvmField val o: Boolean)

object t0_2 {
    @JvmField val a: FragmentTransitionImpl? = FragmentTransition.PLATFORM_IMPL
}
