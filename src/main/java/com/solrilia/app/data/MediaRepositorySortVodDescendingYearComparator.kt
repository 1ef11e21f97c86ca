package com.solrilia.app.data

class MediaRepositorySortVodDescendingYearComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?) = compareValues((b as VodItem).year, (a as VodItem).year)
}
