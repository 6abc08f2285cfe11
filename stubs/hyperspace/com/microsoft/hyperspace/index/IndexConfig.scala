// Stand-in for Microsoft Hyperspace's index settings: see ../Hyperspace.scala.
package com.microsoft.hyperspace.index

case class IndexConfig(indexName: String, indexedColumns: Seq[String], includedColumns: Seq[String])
