package com.quavavio.spark

import wvlet.airframe._

/**
 * Mixin; the manager is resolved on first access, not at construction.
 */
trait TDDatabaseManagerService {
  // Reuses the session's instance if one is bound, else builds one tied to that session
  lazy val databaseManager: TDDatabaseManager = bind[TDDatabaseManager]
}
