package com.dravolin.importer

/** Tone of a status message. */
internal enum class Feedback { INFO, SUCCESS, WARNING }
