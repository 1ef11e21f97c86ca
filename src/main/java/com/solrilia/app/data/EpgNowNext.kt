/*
 * Holds the current and next programme, either possibly null; hasAny is false only when both are
 * null.
 */
package com.solrilia.app.data

data class EpgNowNext(
  val now: EpgProgramme? = null,
  val next: EpgProgramme? = null
) {
  val hasAny: Boolean get() = now != null || next != null
}
