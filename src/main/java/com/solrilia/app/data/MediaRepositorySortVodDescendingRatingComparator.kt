package com.solrilia.app.data

class MediaRepositorySortVodDescendingRatingComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?) = compareValues(
        (b as VodItem).rating.toFloatOrNull() ?: b.rating.toDoubleOrNull()?.toFloat() ?: 0f,
        (a as VodItem).rating.toFloatOrNull() ?: a.rating.toDoubleOrNull()?.toFloat() ?: 0f
    )
}
