/*
 * Stores a list, a Channel, a map, a set, a flag, a string, two callbacks, a Modifier and two
 * Ints. It passes them to MainScreensKt.`CurrentProgramBox$lambda$183` on each invoke. Unlike
 * MainScreensKtExternalSyntheticLambda32, which also calls a CurrentProgramBox function, it holds
 * a map and set instead of a second list.
 */
package com.solrilia.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.solrilia.app.data.Channel

// Composable lambda holding its captured values; forwards them with the composer and change flags.
class MainScreensKtExternalSyntheticLambda65(
    @JvmField val `f$0`: List<*>?,
    @JvmField val `f$1`: Channel?,
    @JvmField val `f$2`: Map<*, *>?,
    @JvmField val `f$3`: Set<*>?,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: String?,
    @JvmField val `f$6`: Function1<*, *>?,
    @JvmField val `f$7`: Function1<*, *>?,
    @JvmField val `f$8`: Modifier?,
    @JvmField val `f$9`: Int,
    @JvmField val `f$10`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Eleven fields go in declaration order, then composer cast to Composer? and changed cast to
     * Int?. A non-null value of the wrong type throws ClassCastException before the target runs.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return MainScreensKt.`CurrentProgramBox$lambda$183`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`,
            composer as Composer?, changed as Int?
        )
    }
}
