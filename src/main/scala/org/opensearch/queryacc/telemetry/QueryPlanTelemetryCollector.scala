/*
 * Listens for successful Spark queries, pulls workloads out of each query plan with
 * QueryPlanMetricsCollector and logs them. When workloads exist, the shared
 * WorkloadStore.isAnalyzing flag lets only one call at a time record them in WorkloadStore and log
 * a view candidate for each stored summary. Any Throwable is printed and swallowed, and the
 * finally block still clears the flag.
 */
package org.opensearch.queryacc.telemetry

import org.apache.spark.internal.Logging
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.util.QueryExecutionListener
import org.opensearch.queryacc.store.WorkloadStore
import org.opensearch.queryacc.view.ViewSelector
import org.opensearch.queryacc.workload.QueryPlanMetricsCollector

class QueryPlanTelemetryCollector extends QueryExecutionListener with Logging {

  override def onSuccess(funcName: String, qe: QueryExecution, durationNs: Long): Unit = {
    // Only the listener that acquired the analysis flag may release it
    var acquired = false
    try {
      logInfo("=== Collecting Telemetry ===")
      val workloads = QueryPlanMetricsCollector.collect(qe, durationNs)

      logInfo("=== Workloads ===")
      for (workload <- workloads) {
        logInfo(s"Workload: $workload")
        logInfo(s"Metrics: ${workload.metrics}")
      }

      if (workloads.nonEmpty) {
        // A call that loses the compareAndSet does not wait: it logs and returns, and its
        // workloads are never stored.
        if (WorkloadStore.isAnalyzing.compareAndSet(false, true)) {
          acquired = true
          WorkloadStore.spark = qe.sparkSession
          WorkloadStore.addWorkloads(workloads)

          logInfo("=== Workload Summary ===")
          val summaries = WorkloadStore.getWorkloads
          logInfo(s"Summaries: $summaries")

          // Candidates are logged for every summary WorkloadStore returns, not only for this
          // query's workloads.
          for (summary <- summaries) {
            val candidate = ViewSelector.select(summary)
            logInfo(s" === View Candidate ===")
            logInfo(s"Candidate: $candidate")
          }
        } else {
          logInfo("Skip, analysis is in progress")
        }
      }
    } catch {
      case t: Throwable =>
        t.printStackTrace()
    } finally {
      if (acquired) {
        WorkloadStore.isAnalyzing.set(false)
      }
    }
  }

  /**
   * Failed queries produce no telemetry.
   */
  override def onFailure(funcName: String, qe: QueryExecution, exception: Exception): Unit = {}
}
