/*
 * Sorts programmes by ascending start time; equal starts compare as zero.
 */
package com.solrilia.app.data

internal class XmltvProgrammeStartAscending : Comparator<EpgProgramme> {
    override fun compare(a: EpgProgramme, b: EpgProgramme) =
        compareValues(a.startMs, b.startMs)
}
