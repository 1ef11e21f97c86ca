/*
 * Three buffer sizes; AppSettings maps each to minimum and maximum milliseconds.
 */
package com.solrilia.app.settings

enum class BufferSize { LOW, NORMAL, LARGE }
