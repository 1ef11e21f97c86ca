/*
 * Lists each navigation section with its display label; `defaultNavSections` chooses which ones
 * appear, and in what order.
 */
package com.solrilia.app.ui.screens

/** Navigation sections with their display labels. */
enum class AppSection(val label: String) {
    Home("Home"), Search("Search"), TV("TV"), Movies("Movies"), Shows("Shows"),
    History("History"), Catchup("Catch-up"), Recordings("Recordings"),
    MyList("My list"), Torbox("TorBox"), Premiumize("Premiumize"), Settings("Settings")
}
