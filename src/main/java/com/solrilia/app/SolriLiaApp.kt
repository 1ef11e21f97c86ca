/*
 * Subclasses Android Application without adding members or overriding any callbacks.
 */
package com.solrilia.app

import android.app.Application

class SolriLiaApp : Application()
