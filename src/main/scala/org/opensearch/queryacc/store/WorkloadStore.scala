/*
 * Collects workloads into one Spark DataFrame exposed as the temp view "workloads" and summarizes
 * its filter operators. spark must be set before addWorkloads, which must run before getWorkloads.
 */
package org.opensearch.queryacc.store

import java.util.concurrent.atomic.AtomicBoolean

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.opensearch.queryacc.plan.FilterOperator
import org.opensearch.queryacc.workload.Workload
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization

/**
 * Stores workload info
 */
object WorkloadStore {
  var spark: SparkSession = null
  var df: DataFrame = null
  val isAnalyzing: AtomicBoolean = new AtomicBoolean(false)

  def addWorkloads(workloads: Seq[Workload]): Unit = synchronized {
    println("=== Adding Workloads ===")
    val session = spark
    import session.implicits._

    val newDf = session.createDataFrame(workloads)
    // The first batch becomes the frame, and later batches are appended by column position,
    // keeping duplicates.
    df = if (df == null) newDf else df.unionAll(newDf)
    // Registering again after each append lets getWorkloads query every batch added so far.
    df.createOrReplaceTempView("workloads")
    df.show()
  }

  def getWorkloads: Seq[WorkloadSummary] = {
    // The selected column order must match the getString and getLong indices used below.
    df.sqlContext.sql("SELECT physicalOperator, COUNT(1), SUM(metrics.duration), SUM(metrics.numOutputRows) FROM workloads WHERE operatorType = 'filter' GROUP BY physicalOperator")
      .collect.map { row => WorkloadSummary(parseJson(row.getString(0)), row.getLong(1), row.getLong(2), row.getLong(3)) }
  }

  private def parseJson(json: String): FilterOperator = {
    implicit  val formats: DefaultFormats.type  = DefaultFormats
    Serialization.read[FilterOperator](json)
  }

}
