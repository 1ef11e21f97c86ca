package com.solrilia.app.data

class MediaRepositorySortVodComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?) = compareValues((a as VodItem).title.lowercase(), (b as VodItem).title.lowercase())
}
