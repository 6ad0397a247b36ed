package com.dravolin.importer

/**
 * Validates a six digit pairing code.
 */
object PairingCode {
  private val sixDigits = Regex("[0-9]{6}")

  /** Returns the trimmed code when it is exactly six decimal digits, otherwise null. */
  fun valid(raw: CharSequence?): String? {
    // Surrounding whitespace is dropped, e.g. " 123456 " becomes "123456". Null input returns
    // null.
    val code = raw?.toString()?.trim() ?: return null
    // The match must cover the whole string, so "1234567" fails.
    return code.takeIf { sixDigits.matches(it) }
  }
}
