/*
 * Immutable holder pairing a key with a label and hint text.
 */
package ru.cyravik.app

data class PriceField(val key: String, val label: String, val hint: String)
