/*
 * Picture aspect modes; AppSettings defaults to FIT and labels each one.
 */
package com.solrilia.app.settings

enum class AspectMode { FIT, FILL, STRETCH, ZOOM }
