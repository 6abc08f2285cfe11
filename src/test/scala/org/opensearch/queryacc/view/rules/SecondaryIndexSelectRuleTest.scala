/*
 * Checks ViewSelector.select against a visits table in a fresh temporary warehouse. A summary that
 * pays must build a covering index named after the table and filter column, and only once.
 * Summaries under the thresholds, or not on a filter, must be rejected.
 */
package org.opensearch.queryacc.view.rules

import java.io.ByteArrayOutputStream
import java.nio.file.Files

import com.microsoft.hyperspace.Hyperspace
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.opensearch.queryacc.plan.{FilterOperator, ScanOperator}
import org.opensearch.queryacc.store.{WorkloadStore, WorkloadSummary}
import org.opensearch.queryacc.view.{MaterializedViewCandidate, ViewSelector}

object SecondaryIndexSelectRuleTest {
  /**
   * The index folders are read back from the indexes directory under this warehouse.
   */
  val warehouse: String = Files.createTempDirectory("warehouse").toString
  val spark: SparkSession = SparkSession.builder.config("spark.sql.warehouse.dir", warehouse).getOrCreate()
  spark.range(100).selectExpr("id", "id % 4 AS status", "concat('/page/', id) AS path").write.saveAsTable("visits")
}

class SecondaryIndexSelectRuleTest {
  import SecondaryIndexSelectRuleTest._

  // Points WorkloadStore at this session before any select runs.
  WorkloadStore.spark = spark
  private val byStatus = FilterOperator("visits", Seq("status"), Seq("id", "status", "path"))

  @Test def selectBuildsTheCoveringIndexOnce(): Unit = {
    // Duration 50 and benefit 2 * 50 / 10 = 10 are the least that are indexed.
    val summary = WorkloadSummary(byStatus, 2, 50, 10)
    assertEquals(MaterializedViewCandidate("index", 10), ViewSelector.select(summary))
    assertEquals(Seq("visits-status"), new Hyperspace(spark).indexes.collect().map(_.getString(0)).toSeq)
    // The indexed column status comes first, followed by the remaining output columns id and path.
    assertEquals(Seq("status", "id", "path"), spark.read.parquet(warehouse + "/indexes/visits-status").columns.toSeq)

    val out = new ByteArrayOutputStream()
    // A second select on the same summary returns the same candidate and prints that the index
    // already exists.
    assertEquals(MaterializedViewCandidate("index", 10), Console.withOut(out)(ViewSelector.select(summary)))
    assertTrue(out.toString.contains("Index visits-status already exists"))
  }

  @Test def selectRejectsWorkloadsThatDoNotPay(): Unit = {
    // The first has zero rows, the second duration 49 under 50, the third benefit 1 * 99 / 10
    // under 10, and the last is a scan rather than a filter.
    val rejected = Seq(
      WorkloadSummary(byStatus, 2, 50, 0),
      WorkloadSummary(byStatus, 100, 49, 1),
      WorkloadSummary(byStatus, 1, 99, 10),
      WorkloadSummary(ScanOperator("visits"), 100, 1000, 1))
    for (summary <- rejected) assertEquals(MaterializedViewCandidate.None, ViewSelector.select(summary), summary.toString)
  }
}
