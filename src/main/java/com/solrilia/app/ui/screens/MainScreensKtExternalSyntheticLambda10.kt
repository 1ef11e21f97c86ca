/*
 * Holds eleven values fixed at construction and passes them to
 * MainScreensKt.`ChannelRow$lambda$118$lambda$117$lambda$116$lambda$115$lambda$105` on each
 * invoke. The composer and change value come from the caller. The object keeps no other state, so
 * every call sends the same channel, EPG data, flags and callbacks.
 */
package com.solrilia.app.ui.screens

import androidx.compose.runtime.Composer
import com.solrilia.app.data.Channel
import com.solrilia.app.data.EpgNowNext

// Composable lambda holding its captured values; forwards them with the composer and change flags.
class MainScreensKtExternalSyntheticLambda10(
    @JvmField val `f$0`: Int,
    @JvmField val `f$1`: Channel?,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: EpgNowNext?,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: Function0<*>?,
    @JvmField val `f$6`: Function0<*>?,
    @JvmField val `f$7`: Boolean,
    @JvmField val `f$8`: Boolean,
    @JvmField val `f$9`: Int,
    @JvmField val `f$10`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Arguments go in field order, f$0 through f$10, then composer and changed. Reordering a
        // field breaks the match with the target's parameters. Null casts through, but a non-null
        // value of the wrong type throws ClassCastException.
        return MainScreensKt.`ChannelRow$lambda$118$lambda$117$lambda$116$lambda$115$lambda$105`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`,
            composer as Composer?, changed as Int?
        )
    }
}
