/*
 * Boots Quarkus with two H2 data sources, a Java migration, SQL scripts and a listener, then
 * checks what the migrations run at startup left behind. Listener records every notification into
 * TOLD and exposes an in-memory span exporter, and the tests compare both against APPLIED. The
 * helpers query and resource read table contents and the build-time index and snapshot. The
 * readiness test deletes a history row, so it changes the default database that the other tests
 * also use.
 */
package org.galmeren.quarkus.deployment;

import static org.junit.jupiter.api.Assertions.*;

import io.micrometer.core.instrument.MeterRegistry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.quarkus.agroal.runtime.AgroalDataSourceUtil;
import io.quarkus.test.QuarkusUnitTest;

import java.nio.file.*;
import java.sql.*;
import java.time.Instant;
import java.util.*;

import jakarta.enterprise.inject.Produces;
import jakarta.inject.*;

import org.eclipse.microprofile.health.*;
import org.galmeren.api.MigrationListener;
import org.galmeren.quarkus.GalmerenReadinessCheck;
import org.jboss.shrinkwrap.api.asset.StringAsset;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import db.migration.V2__Fill_items;

public class GalmerenTest {

    /**
     * Expected notification order: the default database's migrations by numeric version, so V2
     * precedes V10, then the inventory database.
     */
    static final List<String> APPLIED = List.of("default V1__Create_items", "default V2__Fill_items",
            "default V10__Add_ten", "inventory V1__Stock");
    /**
     * Filled while Quarkus starts, before any test method runs.
     */
    static final List<String> TOLD = new ArrayList<>();

    /**
     * galmeren.absent has no data source and is skipped, and db/migration/old/V3__Nested.sql sits
     * in a subfolder that is not a configured folder, so its invalid SQL never runs; the log check
     * requires galmeren among the installed features.
     */
    @RegisterExtension
    static final QuarkusUnitTest TEST = new QuarkusUnitTest()
            .withApplicationRoot(jar -> jar.addClasses(V2__Fill_items.class, Listener.class)
                    .addAsResource(new StringAsset("""
                            quarkus.datasource.db-kind=h2
                            quarkus.datasource.inventory.db-kind=h2
                            galmeren.locations=classpath:/db/migration/
                            galmeren.inventory.locations=db/inventory
                            galmeren.absent.locations=db/absent
                            quarkus.otel.bsp.schedule.delay=1ms
                            """), "application.properties")
                    .addAsResource(new StringAsset("CREATE TABLE items (id INT); INSERT INTO items VALUES (1);"),
                            "db/migration/V1__Create_items.sql")
                    .addAsResource(new StringAsset("INSERT INTO items VALUES (10)"), "db/migration/V10__Add_ten.sql")
                    .addAsResource(new StringAsset("broken"), "db/migration/old/V3__Nested.sql")
                    .addAsResource(new StringAsset("CREATE TABLE stock AS SELECT 5 id"), "db/inventory/V1__Stock.sql"))
            .setLogRecordPredicate(record -> record.getMessage().startsWith("Installed features"))
            .assertLogRecords(records -> assertTrue(records.get(0).getParameters()[0].toString().contains("galmeren")));

    /**
     * A singleton MigrationListener bean, so the recorder's lookup of listeners includes it and it
     * hears of every migration.
     */
    @Singleton
    public static class Listener implements MigrationListener {
        /**
         * Produced as a singleton bean; tracesEachMigration reads the finished spans from it, and
         * the 1ms batch delay in the settings lets them arrive quickly.
         */
        @Produces
        @Singleton
        static final InMemorySpanExporter SPANS = InMemorySpanExporter.create();

        public void migrated(String database, String migration, Instant start, Instant end) {
            TOLD.add(database + " " + migration);
        }
    }

    @Inject
    @Readiness
    GalmerenReadinessCheck readiness;

    @Inject
    MeterRegistry registry;

    /**
     * Returns the first column of the first row; the default data source goes by the name
     * <default>.
     */
    static int query(String dataSource, String sql) throws Exception {
        try (Connection connection = AgroalDataSourceUtil.dataSourceIfActive(dataSource).get().getConnection();
             ResultSet rows = connection.createStatement().executeQuery(sql)) {
            rows.next();
            return rows.getInt(1);
        }
    }

    static String resource(String path) throws Exception {
        return new String(Thread.currentThread().getContextClassLoader().getResourceAsStream(path).readAllBytes());
    }

    @Test
    public void migratesEveryDatabaseAtStart() throws Exception {
        assertEquals(APPLIED, TOLD);
        // 13 = 1 from V1 + 2 from V2 + 10 from V10.
        assertEquals(13, query("<default>", "SELECT SUM(id) FROM items"));
        assertEquals(5, query("inventory", "SELECT id FROM stock"));
        // Scripts are listed in string order, where V10 sorts before V1 because '0' precedes '_';
        // the order they are applied in still comes from the runner's numeric sort.
        assertEquals("""
                folder db/migration
                folder db/absent
                folder db/inventory
                script db/inventory/V1__Stock.sql
                script db/migration/V10__Add_ten.sql
                script db/migration/V1__Create_items.sql
                java db.migration.V2__Fill_items
                """, resource("META-INF/galmeren/migrations.idx"));
        assertEquals(Files.readString(Path.of("galmeren/default/snapshot.json")), resource("META-INF/galmeren/default/snapshot.json"));
    }

    @Test
    public void readyUntilAMigrationIsPending() throws Exception {
        assertEquals(HealthCheckResponse.Status.UP, readiness.call().getStatus());
        // Wrapping the DELETE in SELECT ... FROM OLD TABLE lets query, which uses executeQuery,
        // run it; V2__Fill_items then counts as pending again.
        query("<default>", "SELECT COUNT(*) FROM OLD TABLE (DELETE FROM galmeren_history WHERE name = 'V2__Fill_items')");
        HealthCheckResponse response = readiness.call();
        assertEquals(HealthCheckResponse.Status.DOWN, response.getStatus());
        // inventory still reports 0, and absent is missing because it was never migrated.
        assertEquals(Map.of("default", 1L, "inventory", 0L), response.getData().get());
    }

    @Test
    public void timesEachMigration() {
        // Timers with the same name and tag accumulate: three default migrations and one inventory
        // migration.
        assertEquals(3, registry.get("galmeren.migrations").tag("database", "default").timer().count());
        assertEquals(1, registry.get("galmeren.migrations").tag("database", "inventory").timer().count());
    }

    @Test
    public void tracesEachMigration() {
        assertEquals(APPLIED, Listener.SPANS.getFinishedSpanItems().stream()
                .map(span -> span.getAttributes().get(AttributeKey.stringKey("db.name")) + " " + span.getName()).toList());
    }
}
