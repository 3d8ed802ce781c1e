package com.quavavio.spark.presto

// Mixed into TDSparkService; none of its members is called yet.
trait PrestoJDBCClientService
