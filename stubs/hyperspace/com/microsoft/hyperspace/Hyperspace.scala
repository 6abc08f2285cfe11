// Stand-in for Microsoft Hyperspace, whose builds served here do not fit Spark 3 and Scala 2.12.
// It keeps each covering index as a parquet folder, named after the index, under
// <spark.sql.warehouse.dir>/indexes.
package com.microsoft.hyperspace

import com.microsoft.hyperspace.index.IndexConfig
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.{DataFrame, SparkSession}

class Hyperspace(spark: SparkSession) {
  private val root = new Path(spark.conf.get("spark.sql.warehouse.dir"), "indexes")
  private val fs = root.getFileSystem(spark.sparkContext.hadoopConfiguration)

  /** One row an index, with its name in the column `name`. */
  def indexes: DataFrame = {
    import spark.implicits._
    val names = if (fs.exists(root)) fs.listStatus(root).filter(_.isDirectory).map(_.getPath.getName).toSeq else Nil
    names.toDF("name")
  }

  /** Writes the indexed and included columns of df, sorted on the indexed ones. */
  def createIndex(df: DataFrame, indexConfig: IndexConfig): Unit = {
    df.select((indexConfig.indexedColumns ++ indexConfig.includedColumns).map(col): _*)
      .sortWithinPartitions(indexConfig.indexedColumns.map(col): _*)
      .write.parquet(new Path(root, indexConfig.indexName).toString)
  }
}
