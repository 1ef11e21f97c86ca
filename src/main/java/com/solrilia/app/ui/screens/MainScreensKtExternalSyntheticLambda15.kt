/*
 * Captures a channel list, the current Channel, a PlayerState, a map, a set, a flag, a string,
 * three callbacks, a Modifier and three Ints. It forwards them to
 * MainScreensKt.`MobileContent$lambda$55` on each invoke. MainScreensKtExternalSyntheticLambda56
 * stores the same fourteen field types but calls the DesktopContent function instead.
 */
package com.solrilia.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.solrilia.app.data.Channel
import com.solrilia.app.ui.PlayerState

// Composable lambda holding its captured values; forwards them with the composer and change flags.
class MainScreensKtExternalSyntheticLambda15(
    @JvmField val `f$0`: List<*>?,
    @JvmField val `f$1`: Channel?,
    @JvmField val `f$2`: PlayerState?,
    @JvmField val `f$3`: Map<*, *>?,
    @JvmField val `f$4`: Set<*>?,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: String?,
    @JvmField val `f$7`: Function1<*, *>?,
    @JvmField val `f$8`: Function1<*, *>?,
    @JvmField val `f$9`: Function1<*, *>?,
    @JvmField val `f$10`: Modifier?,
    @JvmField val `f$11`: Int,
    @JvmField val `f$12`: Int,
    @JvmField val `f$13`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * All fourteen fields are passed by position, the three Ints last, followed by composer and
     * changed. The target's parameter order must match exactly. A non-Int changed value throws
     * ClassCastException before the call.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return MainScreensKt.`MobileContent$lambda$55`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`,
            `f$10`, `f$11`, `f$12`, `f$13`,
            composer as Composer?, changed as Int?
        )
    }
}
