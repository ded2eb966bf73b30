@file:JvmName("ElvilioAppKt")

package uk.co.elvilio.app

import android.content.Context

/** Reach the graph from anywhere with a Context. */
val Context.graph: Graph get() = (applicationContext as ElvilioApp).graph
