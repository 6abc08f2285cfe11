/*
 * Case classes for a workload record together with its statistics and metrics.
 */
package org.opensearch.queryacc.workload

/*
 * Base class for workload table
 */
case class Workload(queryId: Long,
                    duration: Long,
                    operatorType: String,
                    signature: String,
                    physicalOperator: String,
                    logicalOperator: String,
                    stats: Statistics,
                    metrics: Metrics) {

}

object Workload {
  /**
   * Sentinel record in which every numeric field is zero, including those in the nested Statistics
   * and Metrics.
   */
  final val None = Workload(0, 0, "", "", "", "", Statistics(0), Metrics(0, 0))
}

case class Statistics(tableSize: Int)
case class Metrics(duration: Long, numOutputRows: Long)
