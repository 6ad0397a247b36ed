/*
 * Holds the shared, mutable import UI object and the region string, which starts as global.
 */
package com.dravolin.importer

object ImporterSession {
  var ui = ImportUi()
  var region = "global"
}
