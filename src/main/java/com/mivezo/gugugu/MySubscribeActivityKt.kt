/*
 * Declares the top-level 10000 ms timeout that HttpTask applies to both connecting and reading.
 */
package com.mivezo.gugugu

val TIMEOUT = 10000
