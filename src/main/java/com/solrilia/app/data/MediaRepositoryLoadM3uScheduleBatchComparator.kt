/*
 * Orders EPG programmes by start time, earliest first.
 */
package com.solrilia.app.data

class MediaRepositoryLoadM3uScheduleBatchComparator : Comparator<EpgProgramme> {
    override fun compare(a: EpgProgramme, b: EpgProgramme) = compareValues(a.startMs, b.startMs)
}
