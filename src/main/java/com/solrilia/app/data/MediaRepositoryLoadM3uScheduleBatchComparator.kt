package com.solrilia.app.data

class MediaRepositoryLoadM3uScheduleBatchComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?) = compareValues((a as EpgProgramme).startMs, (b as EpgProgramme).startMs)
}
