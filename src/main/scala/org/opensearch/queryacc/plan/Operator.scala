/*
 * Empty marker trait extended by the scan and filter operator records.
 */
package org.opensearch.queryacc.plan

trait Operator {
}
