/*
 * A view type scored by its benefit; None has an empty type and zero benefit.
 */
package org.opensearch.queryacc.view

case class MaterializedViewCandidate(viewType: String, benefit: Double)

object MaterializedViewCandidate {
  final val None: MaterializedViewCandidate = MaterializedViewCandidate("", 0)
}
