/*
 * MigrationRunner uses the first dialect whose supports accepts the JDBC product name.
 */
package org.galmeren.dialect;

/** The SQL of one kind of database, found through java.util.ServiceLoader. */
public interface Dialect {

    boolean supports(String product);

    String createHistoryTable();
}
