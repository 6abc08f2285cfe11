/*
 * Data record for a table scan, identified only by its table name.
 */
package org.opensearch.queryacc.plan

case class ScanOperator(tableName: String) extends Operator
