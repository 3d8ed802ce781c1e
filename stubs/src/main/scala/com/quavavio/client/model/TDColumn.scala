// Stand-in for the service client's column model: column types (with their text form) and table columns.
package com.quavavio.client.model

final class TDColumnType private (typeName: String, params: List[TDColumnType]) extends Serializable {
  def isArrayType: Boolean = typeName == "array"
  def isMapType: Boolean = typeName == "map"
  def getArrayElementType: TDColumnType = param(isArrayType, 0)
  def getMapKeyType: TDColumnType = param(isMapType, 0)
  def getMapValueType: TDColumnType = param(isMapType, 1)
  private def param(ok: Boolean, i: Int) = if (ok) params(i) else throw new IllegalStateException(s"Not applicable to $this")
  override def toString: String = if (params.isEmpty) typeName else params.mkString(s"$typeName<", ",", ">")
  override def equals(o: Any): Boolean = o match { case t: TDColumnType => toString == t.toString; case _ => false }
  override def hashCode: Int = toString.hashCode
}

object TDColumnType {
  val INT = new TDColumnType("int", Nil)
  val LONG = new TDColumnType("long", Nil)
  val FLOAT = new TDColumnType("float", Nil)
  val DOUBLE = new TDColumnType("double", Nil)
  val STRING = new TDColumnType("string", Nil)
  private val primitives = Seq(INT, LONG, FLOAT, DOUBLE, STRING).map(t => t.toString -> t).toMap
  def newArrayType(elem: TDColumnType): TDColumnType = new TDColumnType("array", List(elem))
  def newMapType(key: TDColumnType, value: TDColumnType): TDColumnType = new TDColumnType("map", List(key, value))

  def parse(text: String): TDColumnType = {
    val s = text.trim.toLowerCase
    def inner(p: String) = if (s.startsWith(p + "<") && s.endsWith(">")) Some(s.substring(p.length + 1, s.length - 1)) else None
    inner("array").map(e => newArrayType(parse(e))).orElse(inner("map").map { kv =>
      var depth = 0
      val i = kv.indexWhere { c => depth += (if (c == '<') 1 else if (c == '>') -1 else 0); c == ',' && depth == 0 }
      if (i < 0) throw new IllegalArgumentException(s"Invalid map type: $text")
      newMapType(parse(kv.take(i)), parse(kv.drop(i + 1)))
    }).orElse(primitives.get(s)).getOrElse(throw new IllegalArgumentException(s"Unknown column type: $text"))
  }
}

case class TDColumn(name: String, columnType: TDColumnType, partitionKey: Boolean) {
  def getName: String = name
  def getType: TDColumnType = columnType
  def isPartitionKey: Boolean = partitionKey
}
