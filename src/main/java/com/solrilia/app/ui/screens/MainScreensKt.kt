/*
 * Restarts the app's screen composables from captured values. Each public function receives what a
 * lambda class holds, casts the untyped values back to its target's parameter types, and passes a
 * call to that target to restart, which runs it with the given composer. The lambda classes call
 * these functions by name, so the names must stay as they are. The three MainContent entry points
 * go through MainContentOf, which maps 32 values by position, so they must all agree on one order.
 */
package com.solrilia.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.solrilia.app.data.Channel
import com.solrilia.app.data.EpgNowNext
import com.solrilia.app.data.EpgProgramme
import com.solrilia.app.data.Episode
import com.solrilia.app.data.HistoryEntry
import com.solrilia.app.data.SeriesItem
import com.solrilia.app.data.TorboxHit
import com.solrilia.app.data.TorboxResult
import com.solrilia.app.data.VodItem
import com.solrilia.app.settings.AppSettings
import com.solrilia.app.ui.PlayerState
import com.solrilia.app.ui.UiState

/**
 * The static targets of the MainScreensKtExternalSyntheticLambda classes. Each takes exactly the
 * values its lambda class captured (the composable's parameters, then its $changed and $default
 * ints) and restarts that composable with the composer it is handed. A parameter whose $default
 * bit is set gets its default again; a defaulted object parameter arrives as null.
 * (This object is the JVM class MainScreensKt, so no file here may be named MainScreens.kt.)
 */
@Suppress("UNCHECKED_CAST")
object MainScreensKt {
    private fun restart(composer: Composer?, changed: Int?, content: @Composable () -> Unit): Any? {
        (content as (Composer, Int) -> Unit)(composer!!, (changed ?: 0) or 1)
        // The result is always Unit; an exception thrown inside content propagates instead.
        return Unit
    }

    /**
     * True when bit i is set. For 0x180, bit(7) and bit(8) are true and bit(6) is false.
     */
    private fun Int.bit(i: Int): Boolean = this and (1 shl i) != 0

    /**
     * f0 to f8 are ChannelRow's nine parameters in order. A null f1 throws at the !! below.
     */
    fun `ChannelRow$lambda$118$lambda$117$lambda$116$lambda$115$lambda$105`(
        f0: Int, f1: Channel?, f2: Boolean, f3: EpgNowNext?, f4: Boolean, f5: Function0<*>?, f6: Function0<*>?,
        f7: Boolean, f8: Boolean, f9: Int, f10: Int, composer: Composer?, changed: Int?,
    ): Any? = restart(composer, changed) {
        // f10 carries the default bits. If bit 7 or bit 8 is set, true is passed for that
        // parameter whatever f7 or f8 holds; otherwise the captured value is passed. With f10 =
        // 0x80 and f7 = false, the call gets true for f7 and f8 as captured.
        ChannelRow(f0, f1!!, f2, f3, f4, f5 as () -> Unit, f6 as () -> Unit, f10.bit(7) || f7, f10.bit(8) || f8)
    }

    /**
     * No default bits are read here; a null f9 alone brings back the empty Modifier.
     */
    fun `TorboxItemRow$lambda$107`(
        f0: String?, f1: Boolean, f2: String?, f3: TorboxResult?, f4: Function1<*, *>?, f5: Function0<*>?, f6: Function0<*>?,
        f7: Function0<*>?, f8: Function0<*>?, f9: Modifier?, f10: Int, f11: Int, composer: Composer?, changed: Int?,
    ): Any? = restart(composer, changed) {
        // A null f0 throws. The function casts cannot check parameter types at runtime, so a
        // lambda of the wrong shape fails only when TorboxItemRow calls it.
        TorboxItemRow(
            f0!!, f1, f2, f3, f4 as (String) -> Unit, f5 as () -> Unit, f6 as () -> Unit, f7 as () -> Unit,
            f8 as () -> Unit, f9 ?: Modifier,
        )
    }

    /**
     * MobileContent and DesktopContent take the same eleven values in the same order, so this
     * entry and the next differ only in their target.
     */
    fun `MobileContent$lambda$55`(
        f0: List<*>?, f1: Channel?, f2: PlayerState?, f3: Map<*, *>?, f4: Set<*>?, f5: Boolean, f6: String?,
        f7: Function1<*, *>?, f8: Function1<*, *>?, f9: Function1<*, *>?, f10: Modifier?, f11: Int, f12: Int, f13: Int,
        composer: Composer?, changed: Int?,
    ): Any? = restart(composer, changed) {
        // The List, Set and Map casts are unchecked because of erasure. A wrong element type is
        // not caught here and surfaces only where an element is read.
        MobileContent(
            f0 as List<Channel>, f1, f2, f3 as Map<String, EpgNowNext>, f4 as Set<String>, f5, f6,
            f7 as (Channel) -> Unit, f8 as (Channel) -> Unit, f9 as (Channel) -> Unit, f10 ?: Modifier,
        )
    }

    fun `DesktopContent$lambda$33`(
        f0: List<*>?, f1: Channel?, f2: PlayerState?, f3: Map<*, *>?, f4: Set<*>?, f5: Boolean, f6: String?,
        f7: Function1<*, *>?, f8: Function1<*, *>?, f9: Function1<*, *>?, f10: Modifier?, f11: Int, f12: Int, f13: Int,
        composer: Composer?, changed: Int?,
    ): Any? = restart(composer, changed) {
        DesktopContent(
            f0 as List<Channel>, f1, f2, f3 as Map<String, EpgNowNext>, f4 as Set<String>, f5, f6,
            f7 as (Channel) -> Unit, f8 as (Channel) -> Unit, f9 as (Channel) -> Unit, f10 ?: Modifier,
        )
    }

    /** The catch-up shape of CurrentProgramBox. */
    fun `CurrentProgramBox$lambda$172`(
        f0: List<*>?, f1: Channel?, f2: List<*>?, f3: Boolean, f4: String?, f5: Function1<*, *>?, f6: Function1<*, *>?,
        f7: Modifier?, f8: Int, f9: Int, composer: Composer?, changed: Int?,
    ): Any? = restart(composer, changed) {
        // This form takes a programme list as f2, where the logo-grid form takes a now/next map;
        // the cast types choose which CurrentProgramBox overload is called.
        CurrentProgramBox(
            f0 as List<Channel>, f1, f2 as List<EpgProgramme>, f3, f4, f5 as (Channel) -> Unit,
            f6 as (EpgProgramme) -> Unit, f7 ?: Modifier,
        )
    }

    /**
     * RecordingsPanel has the same shape as the catch-up CurrentProgramBox: channels, the selected
     * channel, programmes, a flag, an optional string and two callbacks.
     */
    fun `RecordingsPanel$lambda$196`(
        f0: List<*>?, f1: Channel?, f2: List<*>?, f3: Boolean, f4: String?, f5: Function1<*, *>?, f6: Function1<*, *>?,
        f7: Modifier?, f8: Int, f9: Int, composer: Composer?, changed: Int?,
    ): Any? = restart(composer, changed) {
        RecordingsPanel(
            f0 as List<Channel>, f1, f2 as List<EpgProgramme>, f3, f4, f5 as (Channel) -> Unit,
            f6 as (EpgProgramme) -> Unit, f7 ?: Modifier,
        )
    }

    /** The logo-grid shape of CurrentProgramBox. */
    fun `CurrentProgramBox$lambda$183`(
        f0: List<*>?, f1: Channel?, f2: Map<*, *>?, f3: Set<*>?, f4: Boolean, f5: String?, f6: Function1<*, *>?,
        f7: Function1<*, *>?, f8: Modifier?, f9: Int, f10: Int, composer: Composer?, changed: Int?,
    ): Any? = restart(composer, changed) {
        // Casting to Map and Set selects the logo-grid CurrentProgramBox; casting f2 to List
        // instead would call the catch-up form.
        CurrentProgramBox(
            f0 as List<Channel>, f1, f2 as Map<String, EpgNowNext>, f3 as Set<String>, f4, f5,
            f6 as (Channel) -> Unit, f7 as (Channel) -> Unit, f8 ?: Modifier,
        )
    }

    /**
     * f0 to f31 are the UiState and the 31 callbacks MainContentOf expects, and f32 to f37 are the
     * ints the lambda class carries after them.
     */
    fun `MainContent$lambda$26$lambda$25`(
        f0: UiState?, f1: Function1<*, *>?, f2: Function1<*, *>?, f3: Function1<*, *>?, f4: Function1<*, *>?,
        f5: Function1<*, *>?, f6: Function1<*, *>?, f7: Function1<*, *>?, f8: Function1<*, *>?,
        f9: Function1<*, *>?, f10: Function1<*, *>?, f11: Function0<*>?, f12: Function0<*>?,
        f13: Function0<*>?, f14: Function0<*>?, f15: Function0<*>?, f16: Function0<*>?,
        f17: Function1<*, *>?, f18: Function1<*, *>?, f19: Function0<*>?, f20: Function1<*, *>?,
        f21: Function1<*, *>?, f22: Function1<*, *>?, f23: Function1<*, *>?, f24: Function0<*>?,
        f25: Function0<*>?, f26: Function0<*>?, f27: Function1<*, *>?, f28: Function1<*, *>?,
        f29: Function1<*, *>?, f30: Function0<*>?, f31: Function0<*>?, f32: Int, f33: Int, f34: Int,
        f35: Int, f36: Int, f37: Int, composer: Composer?, changed: Int?,
    ): Any? = restart(composer, changed) {
        // Only the 32 captured values go into the list, in the order MainContentOf indexes them.
        // MainContent's one defaulted callback is restored there when f31 is null.
        MainContentOf(listOf(
            f0, f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15,
            f16, f17, f18, f19, f20, f21, f22, f23, f24, f25, f26, f27, f28, f29, f30, f31,
        ))
    }

    /**
     * This entry has the same signature and body as the one above; the three differ only in the
     * lambda class that names them.
     */
    fun `MainContent$lambda$66$lambda$65`(
        f0: UiState?, f1: Function1<*, *>?, f2: Function1<*, *>?, f3: Function1<*, *>?, f4: Function1<*, *>?,
        f5: Function1<*, *>?, f6: Function1<*, *>?, f7: Function1<*, *>?, f8: Function1<*, *>?,
        f9: Function1<*, *>?, f10: Function1<*, *>?, f11: Function0<*>?, f12: Function0<*>?,
        f13: Function0<*>?, f14: Function0<*>?, f15: Function0<*>?, f16: Function0<*>?,
        f17: Function1<*, *>?, f18: Function1<*, *>?, f19: Function0<*>?, f20: Function1<*, *>?,
        f21: Function1<*, *>?, f22: Function1<*, *>?, f23: Function1<*, *>?, f24: Function0<*>?,
        f25: Function0<*>?, f26: Function0<*>?, f27: Function1<*, *>?, f28: Function1<*, *>?,
        f29: Function1<*, *>?, f30: Function0<*>?, f31: Function0<*>?, f32: Int, f33: Int, f34: Int,
        f35: Int, f36: Int, f37: Int, composer: Composer?, changed: Int?,
    ): Any? = restart(composer, changed) {
        MainContentOf(listOf(
            f0, f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15,
            f16, f17, f18, f19, f20, f21, f22, f23, f24, f25, f26, f27, f28, f29, f30, f31,
        ))
    }

    fun `MainContent$lambda$48`(
        f0: UiState?, f1: Function1<*, *>?, f2: Function1<*, *>?, f3: Function1<*, *>?, f4: Function1<*, *>?,
        f5: Function1<*, *>?, f6: Function1<*, *>?, f7: Function1<*, *>?, f8: Function1<*, *>?,
        f9: Function1<*, *>?, f10: Function1<*, *>?, f11: Function0<*>?, f12: Function0<*>?,
        f13: Function0<*>?, f14: Function0<*>?, f15: Function0<*>?, f16: Function0<*>?,
        f17: Function1<*, *>?, f18: Function1<*, *>?, f19: Function0<*>?, f20: Function1<*, *>?,
        f21: Function1<*, *>?, f22: Function1<*, *>?, f23: Function1<*, *>?, f24: Function0<*>?,
        f25: Function0<*>?, f26: Function0<*>?, f27: Function1<*, *>?, f28: Function1<*, *>?,
        f29: Function1<*, *>?, f30: Function0<*>?, f31: Function0<*>?, f32: Int, f33: Int, f34: Int,
        f35: Int, f36: Int, f37: Int, composer: Composer?, changed: Int?,
    ): Any? = restart(composer, changed) {
        // MainContentOf reads slots 0 to 31, so a list shorter than 32 throws, and a slot that is
        // not a function fails its cast. A null slot 31 becomes an empty lambda.
        MainContentOf(listOf(
            f0, f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15,
            f16, f17, f18, f19, f20, f21, f22, f23, f24, f25, f26, f27, f28, f29, f30, f31,
        ))
    }

    /** MainContent from the UiState and its 31 callbacks, in the order the lambda classes hold them. */
    @Composable
    private fun MainContentOf(f: List<Any?>) = MainContent(
        f[0] as UiState,
        f[1] as (AppSection) -> Unit,
        f[2] as (String) -> Unit,
        f[3] as (Channel) -> Unit,
        f[4] as (Channel) -> Unit,
        f[5] as (Channel) -> Unit,
        f[6] as (String) -> Boolean,
        f[7] as (VodItem) -> Unit,
        f[8] as (VodItem) -> Unit,
        f[9] as (VodItem) -> Unit,
        f[10] as (SeriesItem) -> Unit,
        f[11] as () -> Unit,
        f[12] as () -> Unit,
        f[13] as () -> Unit,
        f[14] as () -> Unit,
        f[15] as () -> Unit,
        f[16] as () -> Unit,
        f[17] as (Episode) -> Unit,
        f[18] as (String) -> Unit,
        f[19] as () -> Unit,
        f[20] as (TorboxHit) -> Unit,
        f[21] as (HistoryEntry) -> Unit,
        f[22] as (Channel) -> Unit,
        f[23] as (EpgProgramme) -> Unit,
        f[24] as () -> Unit,
        f[25] as () -> Unit,
        f[26] as () -> Unit,
        f[27] as (String) -> Unit,
        f[28] as (String) -> Unit,
        f[29] as (AppSettings) -> Unit,
        f[30] as () -> Unit,
        f[31] as (() -> Unit)? ?: {},
    )
}
