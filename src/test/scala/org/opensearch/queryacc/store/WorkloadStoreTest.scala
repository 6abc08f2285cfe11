/*
 * Checks that WorkloadStore, given a Spark session, merges workloads added in separate batches
 * into one summary per filter operator. Each summary counts its workloads and sums their durations
 * and rows.
 */
package org.opensearch.queryacc.store

import org.apache.spark.sql.SparkSession
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.opensearch.queryacc.plan.{FilterOperator, Operator, ScanOperator}
import org.opensearch.queryacc.workload.{Metrics, Statistics, Workload}

class WorkloadStoreTest {

  /**
   * Serializes the operator to JSON with json4s, so equal operators give equal strings; every
   * other Workload field is fixed.
   */
  private def workload(operatorType: String, operator: Operator, duration: Long, rows: Long): Workload =
    Workload(1, 0, operatorType, "signature", Serialization.write(operator)(DefaultFormats), null, Statistics(0), Metrics(duration, rows))

  @Test def summarisesFilterRowsPerOperatorAcrossBatches(): Unit = {
    WorkloadStore.spark = SparkSession.builder.getOrCreate()
    val byStatus = FilterOperator("httplog", Seq("status"), Seq("status", "path"))
    val byPath = FilterOperator("httplog", Seq("path"), Seq("path"))
    WorkloadStore.addWorkloads(Seq(workload("scan", ScanOperator("httplog"), 100, 1000), workload("filter", byStatus, 10, 1), workload("filter", byPath, 20, 2)))
    WorkloadStore.addWorkloads(Seq(workload("filter", byStatus, 30, 3)))
    // The scan workload gives no summary; byStatus adds up to 2 workloads, duration 10 + 30 = 40
    // and rows 1 + 3 = 4.
    assertEquals(Set(WorkloadSummary(byStatus, 2, 40, 4), WorkloadSummary(byPath, 1, 20, 2)), WorkloadStore.getWorkloads.toSet)
  }
}
