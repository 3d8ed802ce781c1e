package com.quavavio.spark

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import wvlet.airframe._

import scala.reflect.ClassTag

/**
 * Sends event records to the service; closing it flushes what is buffered.
 */
trait TDEventLogger extends AutoCloseable {
  def emit(tag: String, record: java.util.Map[String, AnyRef]): Unit
}

/**
 * Emits records of type A, their fields as the record's keys
 */
class TDLogger[A](tag: String, eventLogger: TDEventLogger) {
  def emit(m: TypedTDMetrics[A]): Unit = {
    eventLogger.emit(tag, TDLogger.objectMapper.convertValue(m.metrics, classOf[java.util.Map[String, AnyRef]]))
  }
}

object TDLogger {
  private val objectMapper = new ObjectMapper().registerModule(DefaultScalaModule)
}

trait TDLoggerFactoryService {
  private val tdEventLogger = bind[TDEventLogger]

  def getTDLogger[A: ClassTag](): TDLogger[A] = {
    new TDLogger[A](s"td_spark.${implicitly[ClassTag[A]].runtimeClass.getSimpleName}", tdEventLogger)
  }
}
