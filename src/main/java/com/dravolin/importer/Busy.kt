package com.dravolin.importer

/**
 * Holds one value at a time: NONE or exactly one action.
 */
enum class Busy { NONE, PAIR, SCAN, IMPORT }
