/*
 * Turns an executed Spark plan into Workload records for queries that touch table httplog. collect
 * first checks the optimized logical plan for an httplog relation, then walks the physical plan
 * post-order. Each qualifying filter or file scan over httplog becomes a Workload that carries a
 * JSON-serialized operator, row counts and a duration. Every other node yields Workload.None. A
 * filter's duration is the sum over the workloads already collected beneath it.
 */
package org.opensearch.queryacc.workload

import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.expressions.AttributeSet
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.trees.TreeNode
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelper
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.execution.{DataSourceScanExec, FileSourceScanExec, FilterExec, QueryExecution, SparkPlan}
import org.json4s.jackson.Serialization
import org.json4s.DefaultFormats
import org.opensearch.queryacc.plan.{FilterOperator, Operator, ScanOperator}

import scala.collection.convert.ImplicitConversions.`map AsScala`

object QueryPlanMetricsCollector extends Logging with AdaptiveSparkPlanHelper {

  def collect(qe: QueryExecution, duration: Long): Seq[Workload] = {
    // The check reads the catalog table name. A relation with no catalogTable maps to an empty
    // name and never matches.
    if (!isInterestedQuery(qe.optimizedPlan)) {
      logInfo("Query plan is not our interest")
      return Seq.empty
    }

    // Every workload from this query shares the same query id and listener-supplied duration.
    val context = Context(qe.id, duration)

    val plan = qe.executedPlan
    val workloads = visit(plan, context)
    // Drops the placeholders produced for operators other than filter and scan of httplog.
    workloads.filter(_ != Workload.None)
  }

  private def isInterestedQuery(plan: TreeNode[LogicalPlan]): Boolean = {
    plan match {
      case logicalRelation: LogicalRelation =>
        val tableName = logicalRelation.catalogTable.map(_.identifier.table).getOrElse("")
        logInfo(s"Table name: $tableName")
        tableName == "httplog"
      case _ =>
        // Depth-first search that stops at the first httplog relation found.
        plan.children.exists(isInterestedQuery) // Recursively check children
    }
  }

  /**
   * Post-order walk: descendant workloads come first. The list handed to an operator holds every
   * workload from its whole subtree, not only its direct children, and includes Workload.None
   * entries. allChildren also steps into adaptive plans and their query stages.
   */
  private def visit(plan: SparkPlan, context: Context): Seq[Workload] = {
    var workloads = Seq.empty[Workload]
    if (allChildren(plan).nonEmpty) {
      workloads ++= allChildren(plan).flatMap(visit(_, context))
    }
    // For a plan Filter over Scan, visiting Scan gives Seq(scanW). The Filter then receives
    // Seq(scanW) as children, and the result is Seq(scanW, filterW).
    workloads ++ Seq(collectOperatorMetrics(plan, context, workloads))
  }

  private def collectOperatorMetrics(op: SparkPlan, context: Context, children: Seq[Workload]): Workload = {
    op match {
      // A filter counts only if all of its condition columns come from a single httplog scan below
      // it. A condition mixing columns from httplog and another joined table fails the subsetOf
      // test.
      case filterExec: FilterExec if readsHttpLog(filterExec, filterExec.condition.references) =>
        collectFilterMetrics(filterExec, context, children)
      case fileSourceScanExec: FileSourceScanExec if readsHttpLog(fileSourceScanExec, fileSourceScanExec.outputSet) =>
        collectScanMetrics(fileSourceScanExec, context)
      case _ => Workload.None
    }
  }

  // True when a scan of table httplog in the subtree of op produces every one of the columns.
  private def readsHttpLog(op: SparkPlan, columns: AttributeSet): Boolean = {
    collectLeaves(op).exists {
      // tableIdentifier is an Option. Scans without one never match.
      case scan: DataSourceScanExec => scan.tableIdentifier.exists(_.table == "httplog") && columns.subsetOf(scan.outputSet)
      case _ => false
    }
  }

  private def collectFilterMetrics(filter: FilterExec, context: Context, children: Seq[Workload]): Workload = {
    println("--- Filter Metrics ---")
    println(filter.logicalLink.get.stats)
    println(filter.metrics)
    println(filter.inputRDDs().map(rdd => rdd.id))
    println(filter.inputRDDs().map(rdd => rdd.name))

    // references is a set, so each column name appears once.
    val filterColumns = filter.condition.references.map(reference => reference.name).toSeq
    val outputColumns = filter.output.map(reference => reference.name)
    val operator = FilterOperator("httplog", filterColumns, outputColumns)

    Workload(
      context.queryId,
      context.duration,
      "filter",
      "signature",
      toJson(operator),
      null,
      Statistics(0),
      Metrics(
        children.map(summary => summary.metrics.duration).sum,
        filter.metrics("numOutputRows").value // "number of output rows"
      )
    )
  }

  private def collectScanMetrics(scan: FileSourceScanExec, context: Context): Workload = {
    println("--- Scan Metrics ---")
    println(scan.logicalLink.get.stats)
    println(scan.metrics)

    val operator = ScanOperator("httplog")

    Workload(
      context.queryId,
      context.duration,
      "scan",
      "signature",
      toJson(operator),
      null,
      Statistics(0),
      Metrics(
        scan.metrics.get("scanTime").map(_.value).getOrElse(0L), // only columnar scans have scanTime
        scan.metrics("numOutputRows").value // "number of output rows"
      )
    )
  }

  /**
   * Carries the query id and the listener's duration into each Workload.
   */
  case class Context(queryId: Long, duration: Long)

  /**
   * JSON serialization
   */
  private def toJson(op: Operator): String = {
    // DefaultFormats lets json4s write the fields of the case class by reflection.
    implicit val formats: DefaultFormats.type = org.json4s.DefaultFormats
    Serialization.write(op)
  }

  private def toJson(op: SparkPlan): String = {
    implicit val formats: DefaultFormats.type = org.json4s.DefaultFormats
    Serialization.write(op)
  }

  private def toJson(op: LogicalPlan): String = {
    implicit val formats: DefaultFormats.type = org.json4s.DefaultFormats
    Serialization.write(op)
  }
}
