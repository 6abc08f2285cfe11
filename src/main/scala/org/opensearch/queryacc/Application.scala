/*
 * Runs one aggregate SQL query over a single Parquet file, registered as the temp view the SQL
 * reads, with cost-based optimization on and adaptive execution off. A query-plan telemetry
 * collector and a task-end listener are attached before execution. The task-end listener prints
 * each task-end event and its task info as JSON.
 */
package org.opensearch.queryacc

import org.apache.spark.scheduler.{SparkListener, SparkListenerTaskEnd}
import org.apache.spark.sql.SparkSession
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization.write
import org.opensearch.queryacc.telemetry.QueryPlanTelemetryCollector

object Application {
  def main(args: Array[String]) {
    val spark = SparkSession.builder.appName("Simple Application").getOrCreate()
    spark.conf.set("spark.sql.cbo.enabled", true)
    // With adaptive execution off, the executed plan is fixed at planning time and is not
    // re-optimized at runtime.
    spark.conf.set("spark.sql.adaptive.enabled", false)
    val df = spark.read.parquet(
      "s3a://benchmark-bucket/tpch/tpch_partitioned_1TB_parquet_2000tasks_v2/lineitem/l_shipdate=1992-01-02/part-00017-e118041e-a6ec-49fd-8a14-74b3db84e92b.c000.snappy.parquet")
    df.createOrReplaceTempView("lineitem")
    val query = spark.sql(
      "SELECT l_commitdate, l_shipmode, SUM(l_extendedprice*l_discount) AS revenue FROM lineitem WHERE l_quantity < 24 GROUP BY l_commitdate, l_shipmode")

    // Registering after spark.sql still works because a SELECT is lazy, so nothing runs until
    // show().
    spark.listenerManager.register(new QueryPlanTelemetryCollector())
    spark.sparkContext.addSparkListener(new SparkListener() {
      override def onTaskEnd(taskEnd: SparkListenerTaskEnd): Unit = {
        implicit val formats = DefaultFormats
        println(write(taskEnd))
        println(write(taskEnd.taskInfo))
      }
    })

    query.show()

    // Keep the application alive so that asynchronous listeners can report
    Thread.sleep(10000L)

  }
}
