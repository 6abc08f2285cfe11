package org.opensearch.queryacc.example

import java.nio.file.Files
import java.util.concurrent.{CountDownLatch, TimeUnit}

import com.microsoft.hyperspace.Hyperspace
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.util.QueryExecutionListener
import org.opensearch.queryacc._
import org.opensearch.queryacc.telemetry.QueryPlanTelemetryCollector

/**
 * Example host: a session with the telemetry listener and query acceleration on, a parquet table
 * httplog of generated rows, and a selective query on it repeated until its index is built.
 */
object HttpLogExample {

  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder.appName("HttpLog Example")
      .config("spark.sql.queryExecutionListeners", classOf[QueryPlanTelemetryCollector].getName)
      .config("spark.sql.warehouse.dir", Files.createTempDirectory("warehouse").toString)
      .getOrCreate()
      .enableQueryAcceleration()
    createHttpLog(spark)
    println("Queries run: " + repeatUntilIndexed(spark))
    println("Indexes: " + collectAndWait(new Hyperspace(spark).indexes).mkString(", "))
  }

  /** 200,000 rows, four of them with status 503. */
  def createHttpLog(spark: SparkSession): Unit = {
    spark.range(200000)
      .selectExpr("id", "IF(id % 50000 = 0, 503, 200) AS status", "concat('/page/', id % 97) AS path", "id % 5000 AS size")
      .write.saveAsTable("httplog")
  }

  /** Runs the query on status 503 up to 10 times, until index httplog-status is there; returns the count. */
  def repeatUntilIndexed(spark: SparkSession): Int = {
    var runs = 0
    while (runs < 10 && new Hyperspace(spark).indexes.filter("name = 'httplog-status'").isEmpty) {
      collectAndWait(spark.sql("SELECT * FROM httplog WHERE status = 503"))
      runs += 1
    }
    runs
  }

  /**
   * Listeners run after a query returns: this waits until those registered before this call are
   * done with the query, and so with every query before it.
   */
  def collectAndWait(query: DataFrame): Array[Row] = {
    val handled = new CountDownLatch(1)
    val listener = new QueryExecutionListener {
      override def onSuccess(funcName: String, qe: QueryExecution, durationNs: Long): Unit =
        if (qe eq query.queryExecution) handled.countDown()

      override def onFailure(funcName: String, qe: QueryExecution, exception: Exception): Unit = {}
    }
    query.sparkSession.listenerManager.register(listener)
    val rows = query.collect()
    handled.await(2, TimeUnit.MINUTES)
    query.sparkSession.listenerManager.unregister(listener)
    rows
  }
}
