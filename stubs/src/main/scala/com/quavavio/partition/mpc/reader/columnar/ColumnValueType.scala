// Stand-in for the service's columnar reader value type: a MessagePack value type and its parameter types (array element; map key and value).
package com.quavavio.partition.mpc.reader.columnar

import java.util.{Collections, List => JList}
import org.msgpack.value.ValueType

case class ColumnValueType(valueType: ValueType, parameterTypes: JList[ColumnValueType] = Collections.emptyList[ColumnValueType]()) {
  def getValueType: ValueType = valueType
  def getParameterTypes: JList[ColumnValueType] = parameterTypes
}
