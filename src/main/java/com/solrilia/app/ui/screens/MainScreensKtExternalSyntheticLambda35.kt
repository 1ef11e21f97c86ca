/*
 * Keeps two lists, a Channel, a flag, a string, two callbacks, a Modifier and two Ints. It passes
 * them to MainScreensKt.`RecordingsPanel$lambda$196` on each invoke. The final fields keep the
 * forwarded values the same for every call.
 */
package com.solrilia.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.solrilia.app.data.Channel

// Composable lambda holding its captured values; forwards them with the composer and change flags.
class MainScreensKtExternalSyntheticLambda35(
    @JvmField val `f$0`: List<*>?,
    @JvmField val `f$1`: Channel?,
    @JvmField val `f$2`: List<*>?,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: String?,
    @JvmField val `f$5`: Function1<*, *>?,
    @JvmField val `f$6`: Function1<*, *>?,
    @JvmField val `f$7`: Modifier?,
    @JvmField val `f$8`: Int,
    @JvmField val `f$9`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Arguments follow field order, f$0 to f$9, then composer and changed. A swapped field would
     * silently misalign any two same-typed parameters, such as the two lists.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return MainScreensKt.`RecordingsPanel$lambda$196`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`,
            composer as Composer?, changed as Int?
        )
    }
}
