package com.dravolin.importer

/** Tone of a status message. */
enum class Feedback { INFO, SUCCESS, WARNING }
