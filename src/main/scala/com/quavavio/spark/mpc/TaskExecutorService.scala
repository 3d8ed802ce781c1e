package com.quavavio.spark.mpc

// Mixed into TDSparkService; none of their members is called yet.
trait TaskExecutorService
trait UploadTaskExecutorService
