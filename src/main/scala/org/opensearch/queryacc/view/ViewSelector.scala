package org.opensearch.queryacc.view

import org.opensearch.queryacc.store.WorkloadSummary
import org.opensearch.queryacc.view.rules.{SecondaryIndexSelectRule, ViewSelectRule}

/**
 * Given a workload, select the best type of MV
 */
object ViewSelector {

  val rules: Seq[ViewSelectRule] = Seq(SecondaryIndexSelectRule)

  def select(workload: WorkloadSummary): MaterializedViewCandidate = {
    // Ties keep the earliest rule; an empty rules list would throw.
    rules.map(rule => rule.select(workload)).maxBy(_.benefit)
  }
}
