/*
 * Keeps two strings, a flag, a TorboxResult, five callbacks, a Modifier and two Ints. It sends
 * them to MainScreensKt.`TorboxItemRow$lambda$107` each time invoke is called with a composer and
 * change value. The fields are final, so repeated calls always pass the same captured values.
 */
package com.solrilia.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.solrilia.app.data.TorboxResult

// Composable lambda holding its captured values; forwards them with the composer and change flags.
class MainScreensKtExternalSyntheticLambda13(
    @JvmField val `f$0`: String?,
    @JvmField val `f$1`: Boolean,
    @JvmField val `f$2`: String?,
    @JvmField val `f$3`: TorboxResult?,
    @JvmField val `f$4`: Function1<*, *>?,
    @JvmField val `f$5`: Function0<*>?,
    @JvmField val `f$6`: Function0<*>?,
    @JvmField val `f$7`: Function0<*>?,
    @JvmField val `f$8`: Function0<*>?,
    @JvmField val `f$9`: Modifier?,
    @JvmField val `f$10`: Int,
    @JvmField val `f$11`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Fields are forwarded in declaration order, then the cast composer and changed. A non-null
     * argument of the wrong type fails its cast here instead of inside the target.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return MainScreensKt.`TorboxItemRow$lambda$107`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`,
            composer as Composer?, changed as Int?
        )
    }
}
