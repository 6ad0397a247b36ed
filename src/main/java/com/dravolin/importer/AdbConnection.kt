/*
 * Connection states that AdbRecoveryPolicy moves between while probing ADB.
 */
package com.dravolin.importer

enum class AdbConnection { CHECKING, CONNECTED, UNAVAILABLE }
