/*
 * Twelve- or 24-hour clock choice; AppSettings defaults to H24 and labels both.
 */
package com.solrilia.app.settings

enum class ClockFormat { H12, H24 }
