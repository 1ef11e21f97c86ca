/*
 * Decode choices held in AppSettings.decodeMode, defaulting to AUTO, labelled there.
 */
package com.solrilia.app.settings

enum class DecodeMode { AUTO, HARDWARE, SOFTWARE }
