/*
 * Data record for a filter: its table, filtered columns and output columns.
 */
package org.opensearch.queryacc.plan

case class FilterOperator(tableName: String, filterColumns: Seq[String], outputColumns: Seq[String]) extends Operator {

}
