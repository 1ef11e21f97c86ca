/*
 * Captures the same UiState, thirty-one callbacks and six Ints as
 * MainScreensKtExternalSyntheticLambda102 and MainScreensKtExternalSyntheticLambda44. It sends
 * them to MainScreensKt.`MainContent$lambda$66$lambda$65` instead. The values are final @JvmField
 * fields set once in the constructor, so each invoke forwards the same set.
 */
package com.solrilia.app.ui.screens

import androidx.compose.runtime.Composer
import com.solrilia.app.ui.UiState

// Composable lambda holding its captured values; forwards them with the composer and change flags.
class MainScreensKtExternalSyntheticLambda4(
    @JvmField val `f$0`: UiState?,
    @JvmField val `f$1`: Function1<*, *>?,
    @JvmField val `f$2`: Function1<*, *>?,
    @JvmField val `f$3`: Function1<*, *>?,
    @JvmField val `f$4`: Function1<*, *>?,
    @JvmField val `f$5`: Function1<*, *>?,
    @JvmField val `f$6`: Function1<*, *>?,
    @JvmField val `f$7`: Function1<*, *>?,
    @JvmField val `f$8`: Function1<*, *>?,
    @JvmField val `f$9`: Function1<*, *>?,
    @JvmField val `f$10`: Function1<*, *>?,
    @JvmField val `f$11`: Function0<*>?,
    @JvmField val `f$12`: Function0<*>?,
    @JvmField val `f$13`: Function0<*>?,
    @JvmField val `f$14`: Function0<*>?,
    @JvmField val `f$15`: Function0<*>?,
    @JvmField val `f$16`: Function0<*>?,
    @JvmField val `f$17`: Function1<*, *>?,
    @JvmField val `f$18`: Function1<*, *>?,
    @JvmField val `f$19`: Function0<*>?,
    @JvmField val `f$20`: Function1<*, *>?,
    @JvmField val `f$21`: Function1<*, *>?,
    @JvmField val `f$22`: Function1<*, *>?,
    @JvmField val `f$23`: Function1<*, *>?,
    @JvmField val `f$24`: Function0<*>?,
    @JvmField val `f$25`: Function0<*>?,
    @JvmField val `f$26`: Function0<*>?,
    @JvmField val `f$27`: Function1<*, *>?,
    @JvmField val `f$28`: Function1<*, *>?,
    @JvmField val `f$29`: Function1<*, *>?,
    @JvmField val `f$30`: Function0<*>?,
    @JvmField val `f$31`: Function0<*>?,
    @JvmField val `f$32`: Int,
    @JvmField val `f$33`: Int,
    @JvmField val `f$34`: Int,
    @JvmField val `f$35`: Int,
    @JvmField val `f$36`: Int,
    @JvmField val `f$37`: Int
) : Function2<Any?, Any?, Any?> {

    // The casts turn the untyped Function2 parameters into Composer? and Int?. Null is accepted,
    // while any other non-null type throws ClassCastException before the target is reached.
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Thirty-eight fields go in declaration order, then composer and changed. Any change to
        // the field list must be mirrored in the target's parameters, or later arguments shift.
        return MainScreensKt.`MainContent$lambda$66$lambda$65`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`,
            `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`,
            `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, `f$25`, `f$26`, `f$27`, `f$28`, `f$29`,
            `f$30`, `f$31`, `f$32`, `f$33`, `f$34`, `f$35`, `f$36`, `f$37`,
            composer as Composer?, changed as Int?
        )
    }
}
