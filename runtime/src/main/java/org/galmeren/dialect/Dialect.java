package org.galmeren.dialect;

/** The SQL of one kind of database, found through java.util.ServiceLoader. */
public interface Dialect {

    /** Whether it serves the database product that JDBC names. */
    boolean supports(String product);

    String createHistoryTable();
}
