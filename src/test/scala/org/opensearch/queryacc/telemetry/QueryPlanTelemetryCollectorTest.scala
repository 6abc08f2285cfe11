/*
 * Tests the telemetry listener on one lazily built session that has the listener registered and
 * the httplog table written. Repeated selective queries must yield an index and a filter summary
 * per run. Enabling acceleration must print logical and executed plans as JSON.
 * QueryPlanMetricsCollector must yield workloads for httplog tables only: none for the lineitem
 * temp view or for visits, including visits' side of a join with httplog.
 */
package org.opensearch.queryacc.telemetry

import java.io.ByteArrayOutputStream
import java.nio.file.Files

import com.microsoft.hyperspace.Hyperspace
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.opensearch.queryacc._
import org.opensearch.queryacc.example.HttpLogExample
import org.opensearch.queryacc.plan.FilterOperator
import org.opensearch.queryacc.store.WorkloadStore
import org.opensearch.queryacc.workload.QueryPlanMetricsCollector

object QueryPlanTelemetryCollectorTest {
  /**
   * Holds what the listener threads print; tests read it only after collectAndWait has let the
   * listeners finish the query.
   */
  val listenerOut = new ByteArrayOutputStream()
  // Spark's listener threads start here, inside withOut, and so print into listenerOut.
  lazy val spark: SparkSession = Console.withOut(listenerOut) {
    val session = SparkSession.builder
      .config("spark.sql.queryExecutionListeners", classOf[QueryPlanTelemetryCollector].getName)
      .config("spark.sql.warehouse.dir", Files.createTempDirectory("warehouse").toString)
      .getOrCreate()
    HttpLogExample.createHttpLog(session)
    session
  }
}

class QueryPlanTelemetryCollectorTest {
  import QueryPlanTelemetryCollectorTest._

  @Test def listenerRecordsFilterWorkloadsAndBuildsTheIndex(): Unit = {
    val runs = HttpLogExample.repeatUntilIndexed(spark)
    assertFalse(new Hyperspace(spark).indexes.filter("name = 'httplog-status'").isEmpty, "no index after 10 queries")
    // SELECT * makes the filter output all four httplog columns, and its frequency must equal the
    // number of runs the loop made.
    val summary = WorkloadStore.getWorkloads.find(_.operator == FilterOperator("httplog", Seq("status"), Seq("id", "status", "path", "size")))
    assertEquals(runs, summary.get.freq)
  }

  @Test def enableQueryAccelerationPrintsPlansAsJson(): Unit = {
    val session = spark.enableQueryAcceleration()
    // collectAndWait returns only once the listeners have handled this query, so listenerOut
    // already holds its plans when read below.
    HttpLogExample.collectAndWait(session.sql("SELECT path FROM httplog WHERE size = 7"))
    val printed = listenerOut.toString
    assertTrue(printed.contains("\"class\" : \"org.apache.spark.sql.catalyst.plans.logical.Filter\""), "logical plan")
    assertTrue(printed.contains("\"class\" : \"org.apache.spark.sql.execution.FilterExec\""), "executed plan")
  }

  @Test def queriesOnOtherRelationsYieldNoWorkloads(): Unit = {
    // A temp view over a file has no catalog table; Application's lineitem query is one.
    spark.read.parquet("stubs/s3/lineitem.parquet").createOrReplaceTempView("lineitem")
    spark.range(5).selectExpr("id", "id % 2 AS kind").write.saveAsTable("visits")
    // Each query is collected before its plan is passed to the collector, and each must yield no
    // workloads.
    for (sql <- Seq("SELECT * FROM lineitem WHERE l_quantity < 24", "SELECT * FROM visits WHERE id = 1")) {
      val query = spark.sql(sql)
      query.collect()
      assertEquals(Nil, QueryPlanMetricsCollector.collect(query.queryExecution, 0))
    }
    // Joined with httplog, only httplog's operators are recorded, not the filter and scan of visits.
    val join = spark.sql("SELECT h.path FROM httplog h JOIN visits v ON h.id = v.id WHERE v.kind = 1")
    join.collect()
    val operators = QueryPlanMetricsCollector.collect(join.queryExecution, 0).map(_.physicalOperator)
    // The httplog scan comes first, then its filter, whose only filter column is id and whose
    // outputs are id and path.
    assertEquals(Seq("""{"tableName":"httplog"}""", """{"tableName":"httplog","filterColumns":["id"],"outputColumns":["id","path"]}"""), operators)
  }

  @Test def rowBasedScansOfHttplogYieldWorkloads(): Unit = {
    // A csv scan has no scanTime metric.
    spark.sql("CREATE DATABASE logs")
    // A second table named httplog, in database logs, stored as csv rather than parquet.
    spark.range(10).selectExpr("id", "id % 7 AS size").write.format("csv").saveAsTable("logs.httplog")
    val query = spark.sql("SELECT * FROM logs.httplog WHERE size = 3")
    // Unlike the queries above, this one is never collected, yet scan and filter workloads are
    // still expected, scan first.
    assertEquals(Seq("scan", "filter"), QueryPlanMetricsCollector.collect(query.queryExecution, 0).map(_.operatorType))
  }
}
