/*
 * Java migration version 2 for folder db/migration, adding row 2 to items between the V1 and V10
 * scripts.
 */
package db.migration;

import java.sql.Connection;

import org.galmeren.api.JavaMigration;

public class V2__Fill_items implements JavaMigration {

    public void migrate(Connection connection) throws Exception {
        connection.createStatement().execute("INSERT INTO items VALUES (2)");
    }
}
