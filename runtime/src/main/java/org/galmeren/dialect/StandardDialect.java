/*
 * Product names must match exactly and by case; the history table needs IF NOT EXISTS because it
 * is created before every pending check.
 */
package org.galmeren.dialect;

import java.util.List;

/** H2, PostgreSQL and MariaDB. */
public class StandardDialect implements Dialect {

    @Override
    public boolean supports(String product) {
        return List.of("H2", "PostgreSQL", "MariaDB").contains(product);
    }

    @Override
    public String createHistoryTable() {
        return "CREATE TABLE IF NOT EXISTS galmeren_history (name VARCHAR(255) PRIMARY KEY)";
    }
}
