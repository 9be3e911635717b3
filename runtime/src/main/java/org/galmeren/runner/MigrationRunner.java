package org.galmeren.runner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.galmeren.api.JavaMigration;
import org.galmeren.api.MigrationListener;
import org.galmeren.dialect.Dialect;
import org.jboss.logging.Logger;

/** Applies one database's pending migrations in version order and records them in galmeren_history. */
public class MigrationRunner {

    private final String database;
    private final DataSource dataSource;
    private final List<MigrationListener> listeners;
    /** Script path or Java migration class by name, such as V2__Fill_items, in version order. */
    private final Map<String, String> migrations = new TreeMap<>(Comparator.<String>comparingInt(
            name -> Integer.parseInt(name.substring(1, name.indexOf("__")))).thenComparing(name -> name));

    public MigrationRunner(String database, DataSource dataSource, List<String> folders, MigrationIndex index,
                           List<MigrationListener> listeners) {
        this.database = database;
        this.dataSource = dataSource;
        this.listeners = listeners;
        // a script lies directly in one of the folders, a Java migration in the matching package
        for (String script : index.scripts()) {
            int slash = script.lastIndexOf('/');
            if (folders.contains(script.substring(0, slash))) {
                migrations.put(script.substring(slash + 1, script.length() - 4), script);
            }
        }
        for (String type : index.javaMigrations()) {
            int dot = type.lastIndexOf('.');
            if (dot > 0 && folders.contains(type.substring(0, dot).replace('.', '/'))) {
                migrations.put(type.substring(dot + 1), type);
            }
        }
    }

    /** The migrations that galmeren_history does not hold yet, in version order. */
    public List<String> pending() {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            String product = connection.getMetaData().getDatabaseProductName();
            statement.execute(ServiceLoader.load(Dialect.class).stream().map(ServiceLoader.Provider::get)
                    .filter(dialect -> dialect.supports(product)).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No dialect supports " + product)).createHistoryTable());
            List<String> pending = new ArrayList<>(migrations.keySet());
            ResultSet applied = statement.executeQuery("SELECT name FROM galmeren_history");
            while (applied.next()) {
                pending.remove(applied.getString(1));
            }
            return pending;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Applies each pending migration in a transaction of its own, then tells the listeners. */
    public void migrate() {
        for (String name : pending()) {
            Instant start = Instant.now();
            try (Connection connection = dataSource.getConnection()) {
                connection.setAutoCommit(false);
                try {
                    apply(migrations.get(name), connection);
                    PreparedStatement insert = connection.prepareStatement("INSERT INTO galmeren_history (name) VALUES (?)");
                    insert.setString(1, name);
                    insert.executeUpdate();
                    connection.commit();
                } catch (Exception e) {
                    connection.rollback();
                    throw e;
                }
            } catch (Exception e) {
                throw new IllegalStateException("Migration " + name + " of database " + database + " failed", e);
            }
            Instant end = Instant.now();
            Logger.getLogger(MigrationRunner.class).infof("Applied %s to database %s", name, database);
            listeners.forEach(listener -> listener.migrated(database, name, start, end));
        }
    }

    private static void apply(String migration, Connection connection) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (!migration.endsWith(".sql")) {
            ((JavaMigration) loader.loadClass(migration).getDeclaredConstructor().newInstance()).migrate(connection);
            return;
        }
        try (InputStream script = loader.getResourceAsStream(migration); Statement statement = connection.createStatement()) {
            for (String sql : new String(script.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }
}
