/*
 * Connects Spark's data source API to the service. Reads check that the table exists and build a
 * TDRelation from its schema. Writes decide by save mode whether to upload, then return the same
 * read relation. Both paths resolve the table name and open a client with the context's own
 * settings.
 */
package com.quavavio.spark

import org.apache.spark.sql.sources.{BaseRelation, CreatableRelationProvider, RelationProvider}
import org.apache.spark.sql.{DataFrame, SQLContext, SaveMode}

import scala.collection.JavaConverters._

/**
 * Resolved by Spark for format("com.quavavio.spark"). The table is given as the path or the "table" option.
 */
class DefaultSource extends RelationProvider with CreatableRelationProvider {

  /**
   * The "table" option wins over "path". With neither given, a TDSparkException is thrown, and a
   * name without a dot fails in TDTableName.parse.
   */
  private def tableName(parameters: Map[String, String]): TDTableName = {
    val name = parameters.get("table").orElse(parameters.get("path")).getOrElse {
      throw new TDSparkException(TDSparkErrorCode.INVALID_ARGUMENT, "No table is given")
    }
    TDTableName.parse(name)
  }

  override def createRelation(sqlContext: SQLContext, parameters: Map[String, String]): BaseRelation = {
    val td       = sqlContext.td
    val table    = tableName(parameters)
    val tdClient = td.service.tdClient(td.overrideConfig)
    if (!tdClient.existsTable(table.db, table.table)) {
      throw new TDSparkException(TDSparkErrorCode.TABLE_NOT_FOUND, s"Table ${table} is not found")
    }
    new TDRelation(td, TDTable(table), tdClient.getTableSchema(table.db, table.table).asScala.toArray)
  }

  override def createRelation(sqlContext: SQLContext, mode: SaveMode, parameters: Map[String, String], data: DataFrame): BaseRelation = {
    val td       = sqlContext.td
    val table    = tableName(parameters)
    val tdClient = td.service.tdClient(td.overrideConfig)
    val exists   = tdClient.existsTable(table.db, table.table)
    // ErrorIfExists and Ignore only act on an existing table. On a new table they fall through,
    // like Append and Overwrite, to an upload that receives the mode.
    mode match {
      case SaveMode.ErrorIfExists if exists =>
        throw new TDSparkException(TDSparkErrorCode.TABLE_ALREADY_EXISTS, s"Table ${table} already exists")
      case SaveMode.Ignore if exists =>
      // Leave the table as it is
      case _ =>
        td.service.tdWriter.upload(td, table, TDPartitioner.getUDPKeys(tdClient, table), data, mode)
    }
    // The returned relation comes from re-reading the table, so it carries the schema as it stands
    // after the upload.
    createRelation(sqlContext, parameters)
  }
}
