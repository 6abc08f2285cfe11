/*
 * Adds enableQueryAcceleration to SparkSession through an implicit class. It registers a listener
 * that prints each successful query's logical and executed plans as JSON, ignores failures, and
 * returns the same session for chaining.
 */
package org.opensearch

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.util.QueryExecutionListener

package object queryacc {
  implicit class Implicits(sparkSession: SparkSession) {
    def enableQueryAcceleration(): SparkSession = {
      sparkSession.sessionState.listenerManager.register(new QueryExecutionListener {
        override def onSuccess(funcName: String, qe: QueryExecution, durationNs: Long): Unit = {
          println(qe.logical.prettyJson)
          println(qe.executedPlan.prettyJson)
        }

        override def onFailure(funcName: String, qe: QueryExecution, exception: Exception): Unit = {}
      })
      sparkSession
    }
  }
}
