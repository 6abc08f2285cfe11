/*
 * Per-operator totals: occurrence count, summed duration and summed output rows.
 */
package org.opensearch.queryacc.store

import org.opensearch.queryacc.plan.Operator

case class WorkloadSummary(operator: Operator, freq: Long, duration: Long, numOutputRows: Long)
