/*
 * Streams rows from one column-set reader per input in turn, opening each reader lazily and
 * closing the previous one once it is exhausted.
 */
package com.quavavio.spark.mpc

import org.apache.spark.sql.catalyst.InternalRow

/**
  * A base FilePartitionReader implementation
  */
class FilePartitionReader[T](urls: Iterator[T], reader: T => ColumnSetReader)
    extends Iterator[InternalRow]
    with AutoCloseable {

  private var currentUrl: T            = null.asInstanceOf[T]
  private var currentReader: ColumnSetReader = null

  override def hasNext: Boolean = {
    if (currentReader == null || !currentReader.hasNext) {
      close()
      currentReader = null
      nextReader()
    } else {
      true
    }
  }

  /**
   * Expects hasNext to have returned true first, since it is hasNext that opens the current
   * reader.
   */
  override def next(): InternalRow = currentReader.next()

  private def nextReader(): Boolean = {
    if (urls.hasNext) {
      currentUrl = urls.next()
      currentReader = reader(currentUrl)
      // An empty reader makes this call fail its check, so it opens the next input. Empty inputs
      // are skipped until a row is found or the inputs run out.
      hasNext // check the resource can be read or not
    } else {
      currentUrl = null.asInstanceOf[T]
      false
    }
  }

  override def close(): Unit = {
    if (currentReader != null) {
      currentReader.close()
    }
  }
}
