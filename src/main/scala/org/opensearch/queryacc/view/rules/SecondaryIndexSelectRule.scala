/*
 * Scores filter workloads and, when the benefit is high enough, builds a Hyperspace covering index
 * for them. Non-filter operators get MaterializedViewCandidate.None. A passing filter returns an
 * "index" candidate carrying its benefit, whether the index was just created or was already
 * registered.
 */
package org.opensearch.queryacc.view.rules

import com.microsoft.hyperspace.Hyperspace
import com.microsoft.hyperspace.index.IndexConfig
import org.opensearch.queryacc.plan.FilterOperator
import org.opensearch.queryacc.store.{WorkloadStore, WorkloadSummary}
import org.opensearch.queryacc.view.MaterializedViewCandidate

object SecondaryIndexSelectRule extends ViewSelectRule {

  val hyperspace = new Hyperspace(WorkloadStore.spark)

  override def select(workload: WorkloadSummary): MaterializedViewCandidate = {
    val operator = workload.operator
    operator match {
      case filter: FilterOperator => select(filter, workload)
      case _ => MaterializedViewCandidate.None
    }
  }

  private def select(filter: FilterOperator, summary: WorkloadSummary): MaterializedViewCandidate = {
    println("=== Selecting Secondary Index Rule ===")
    // The zero-row check also keeps the benefit division below from dividing by zero.
    if (summary.numOutputRows == 0 || summary.duration < 50) {
      return MaterializedViewCandidate.None
    }
    // For example, freq 2 with duration 100 and 10 output rows gives 2 * 10.0 = 20, which passes
    // the threshold of 10.
    val benefit = summary.freq * (summary.duration.toDouble / summary.numOutputRows)
    println("Workload summary: " + summary)
    println("Potential benefit: " + benefit)
    if (benefit < 10) {
      return MaterializedViewCandidate.None
    }
    println("--- Selected Secondary Index ---")
    println("Indexed columns")
    println(filter.filterColumns.toString())
    println("Included columns")
    println(filter.outputColumns.toString())
    println("--- Creating Hyperspace Index ---")
    val indexedCols = filter.filterColumns
    // Filter columns are already indexed, so they are left out of the included set.
    val includedCols = filter.outputColumns
      .filterNot(col => filter.filterColumns.contains(col))

    // Table t filtered on a and b gives the name t-a-b, and the existence check below looks
    // indexes up by this name.
    val indexName = filter.tableName + "-" + indexedCols.mkString("-")
    println("Name: " + indexName)
    println("Indexed: " + indexedCols)
    println("Included: " + includedCols)
    hyperspace.indexes.show()

    // true when no index with this name is registered yet
    val missing = hyperspace.indexes.filter("name = '" + indexName + "'").isEmpty
    if (missing) {
      val data = WorkloadStore.spark.sql("SELECT * FROM " + filter.tableName)
      hyperspace.createIndex(data, IndexConfig(indexName, filter.filterColumns, includedCols))
    }
    else println("Index " + indexName + " already exists")

    MaterializedViewCandidate("index", benefit)
  }
}
