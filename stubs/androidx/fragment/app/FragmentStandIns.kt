// Stand-ins for the androidx.fragment members that kinds 9 and 10 call; no served androidx.fragment
// artifact has them.
package androidx.fragment.app

import android.app.SharedElementCallback

/** The animation effect's info: [c] is its effect. */
class e_2(val c: AnimationEffect)

/** [a] is the effect's controller. */
class AnimationEffect(val a: EffectController)

class EffectController {
    val completed = ArrayList<e_2>()

    /** Completes the effect of [info]. */
    fun c(info: e_2) {
        completed.add(info)
    }
}

/** A transition operation: [c] is its fragment. */
class D0_2(val c: Fragment)

/** Transition info: [o] tells a pop. */
class m_2(val o: Boolean)

/** Holds the shared transition support object [a]. */
object s0_2 {
    val a = Any()
}

/**
 * Unlike the real Fragment, the stub takes this callback in its constructor and counts reads.
 */
class Fragment(private val enterTransitionCallback: SharedElementCallback?) {
    var callbackReads = 0

    fun getEnterTransitionCallback(): SharedElementCallback? {
        callbackReads++
        return enterTransitionCallback
    }
}
