/*
 * Orders programmes newest first by comparing start times in reverse.
 */
package com.solrilia.app.data

internal class ArchiveProgrammeStartDescending : Comparator<EpgProgramme> {
    override fun compare(a: EpgProgramme, b: EpgProgramme) =
        compareValues(b.startMs, a.startMs)
}
