package org.galmeren.quarkus.deployment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.quarkus.agroal.runtime.AgroalDataSourceUtil;
import io.quarkus.test.QuarkusUnitTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jakarta.inject.Singleton;

import org.galmeren.api.MigrationListener;
import org.jboss.shrinkwrap.api.asset.StringAsset;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import db.migration.V2__Fill_items;

public class GalmerenTest {

    static final List<String> TOLD = new CopyOnWriteArrayList<>();

    @RegisterExtension
    static final QuarkusUnitTest TEST = new QuarkusUnitTest()
            .withApplicationRoot(jar -> jar.addClasses(V2__Fill_items.class, Listener.class)
                    .addAsResource(new StringAsset("""
                            quarkus.datasource.db-kind=h2
                            quarkus.datasource.jdbc.url=jdbc:h2:mem:default
                            quarkus.datasource.inventory.db-kind=h2
                            quarkus.datasource.inventory.jdbc.url=jdbc:h2:mem:inventory
                            galmeren.locations=classpath:/db/migration/
                            galmeren.inventory.locations=db/inventory
                            """), "application.properties")
                    .addAsResource(new StringAsset("CREATE TABLE items (id INT); INSERT INTO items VALUES (1);"),
                            "db/migration/V1__Create_items.sql")
                    .addAsResource(new StringAsset("INSERT INTO items VALUES (10)"), "db/migration/V10__Add_ten.sql")
                    .addAsResource(new StringAsset("broken"), "db/migration/old/V3__Nested.sql")
                    .addAsResource(new StringAsset("CREATE TABLE stock AS SELECT 5 id"), "db/inventory/V1__Stock.sql"))
            .setLogRecordPredicate(record -> record.getMessage().startsWith("Installed features"))
            .assertLogRecords(records -> assertTrue(records.get(0).getParameters()[0].toString().contains("galmeren")));

    @Singleton
    public static class Listener implements MigrationListener {
        public void migrated(String database, String migration, Instant start, Instant end) {
            TOLD.add(database + " " + migration);
        }
    }

    static int query(String dataSource, String sql) throws Exception {
        try (Connection connection = AgroalDataSourceUtil.dataSourceIfActive(dataSource).get().getConnection();
             ResultSet rows = connection.createStatement().executeQuery(sql)) {
            rows.next();
            return rows.getInt(1);
        }
    }

    @Test
    public void migratesEveryDatabaseAtStart() throws Exception {
        assertEquals(List.of("default V1__Create_items", "default V2__Fill_items", "default V10__Add_ten",
                "inventory V1__Stock"), TOLD);
        assertEquals(13, query("<default>", "SELECT SUM(id) FROM items"));
        assertEquals(5, query("inventory", "SELECT id FROM stock"));
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        assertEquals("""
                folder db/migration
                folder db/inventory
                script db/inventory/V1__Stock.sql
                script db/migration/V10__Add_ten.sql
                script db/migration/V1__Create_items.sql
                java db.migration.V2__Fill_items
                """, new String(loader.getResourceAsStream("META-INF/galmeren/migrations.idx").readAllBytes()));
        assertArrayEquals(Files.readAllBytes(Path.of("galmeren/default/snapshot.json")),
                loader.getResourceAsStream("META-INF/galmeren/default/snapshot.json").readAllBytes());
    }
}
