/*
 * Orders VOD items by year, largest value first.
 */
package com.solrilia.app.data

class MediaRepositorySortVodDescendingYearComparator : Comparator<VodItem> {
    override fun compare(a: VodItem, b: VodItem) = compareValues(b.year, a.year)
}
