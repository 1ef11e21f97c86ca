/*
 * Enumerates the four screens that backdrop settings can target.
 */
package com.solrilia.app.data

enum class BackdropScreen { Welcome, Login, Home, Browse }
