package com.solrilia.app.data

/** A catalogue category; the id "all" stands for every item. */
data class Category(val id: String, val name: String)
