// Stand-ins for androidx.fragment's obfuscated transition names: a special effect of an operation, and a transition record.
package androidx.fragment.app

/** A special effect of the operation that its info names. */
class SpecialEffect(@JvmField val info: Info) {
    init {
        info.operation.effects.add(this)
    }

    class Info(@JvmField val operation: Operation)

    /** An operation, complete once none of its effects is left. */
    class Operation {
        @JvmField val effects = HashSet<SpecialEffect>()

        fun completeEffect(effect: SpecialEffect) {
            effects.remove(effect)
        }
    }
}

class TransitionRecord(@JvmField val isPop: Boolean)
