/*
 * Orders programmes earliest first by start time; equal starts tie.
 */
package com.solrilia.app.data

internal class ScheduleProgrammeStartAscending : Comparator<EpgProgramme> {
    override fun compare(a: EpgProgramme, b: EpgProgramme) =
        compareValues(a.startMs, b.startMs)
}
