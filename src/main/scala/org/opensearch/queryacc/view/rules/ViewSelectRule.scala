/*
 * Contract for rules that turn a workload summary into a view candidate.
 */
package org.opensearch.queryacc.view.rules

import org.opensearch.queryacc.store.WorkloadSummary
import org.opensearch.queryacc.view.MaterializedViewCandidate

trait ViewSelectRule {
  def select(workload: WorkloadSummary): MaterializedViewCandidate
}
