package org.galmeren.quarkus.deployment;

import io.quarkus.agroal.spi.JdbcDataSourceBuildItem;
import io.quarkus.agroal.spi.JdbcDataSourceSchemaReadyBuildItem;
import io.quarkus.arc.deployment.AdditionalBeanBuildItem;
import io.quarkus.arc.deployment.BeanContainerBuildItem;
import io.quarkus.arc.deployment.ExcludedTypeBuildItem;
import io.quarkus.arc.deployment.UnremovableBeanBuildItem;
import io.quarkus.bootstrap.classloading.QuarkusClassLoader;
import io.quarkus.deployment.ApplicationArchive;
import io.quarkus.deployment.Capabilities;
import io.quarkus.deployment.annotations.BuildProducer;
import io.quarkus.deployment.annotations.BuildStep;
import io.quarkus.deployment.annotations.ExecutionTime;
import io.quarkus.deployment.builditem.ApplicationArchivesBuildItem;
import io.quarkus.deployment.builditem.CombinedIndexBuildItem;
import io.quarkus.deployment.builditem.FeatureBuildItem;
import io.quarkus.deployment.builditem.GeneratedResourceBuildItem;
import io.quarkus.deployment.builditem.nativeimage.NativeImageResourceBuildItem;
import io.quarkus.deployment.builditem.nativeimage.ReflectiveClassBuildItem;
import io.quarkus.deployment.builditem.nativeimage.ServiceProviderBuildItem;
import io.quarkus.deployment.pkg.builditem.OutputTargetBuildItem;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.ConfigProvider;
import org.jboss.jandex.ClassInfo;
import org.jboss.jandex.DotName;
import org.galmeren.diff.SnapshotStore;
import org.galmeren.quarkus.GalmerenRecorder;
import org.galmeren.runner.Databases;
import org.galmeren.runner.MigrationIndex;

/**
 * Quarkus build-time assembly of Galmeren: registers the feature and the optional listener beans,
 * lists the migration resources, and schedules the startup migration against every data source.
 */
class GalmerenProcessor {

    private static final String FEATURE = "galmeren";
    private static final String READINESS_CHECK = "org.galmeren.quarkus.GalmerenReadinessCheck";
    private static final DotName JAVA_MIGRATION = DotName.createSimple("org.galmeren.api.JavaMigration");

    @BuildStep
    FeatureBuildItem feature() {
        return new FeatureBuildItem(FEATURE);
    }

    /** Keeps listener, meter registry and OpenTelemetry beans from being removed. */
    @BuildStep
    UnremovableBeanBuildItem listeners() {
        // These types are kept even when nothing injects them, so lookups at runtime still find
        // them.
        return UnremovableBeanBuildItem.beanTypes(
                DotName.createSimple("org.galmeren.api.MigrationListener"),
                DotName.createSimple("io.micrometer.core.instrument.MeterRegistry"),
                DotName.createSimple("io.opentelemetry.api.OpenTelemetry"));
    }

    /** Register the Micrometer and OpenTelemetry bridges, except in apps without the API. */
    @BuildStep
    void observability(BuildProducer<AdditionalBeanBuildItem> beans,
                       BuildProducer<ExcludedTypeBuildItem> excluded) {
        optionalBean("org.galmeren.quarkus.GalmerenMetricsReplay", "io.micrometer.core.instrument.MeterRegistry",
                beans, excluded);
        optionalBean("org.galmeren.quarkus.GalmerenTracing", "io.opentelemetry.api.OpenTelemetry",
                beans, excluded);
    }

    /** Registers the bean when the class it needs is present at runtime, otherwise excludes it. */
    private static void optionalBean(String bean, String needs,
                                     BuildProducer<AdditionalBeanBuildItem> beans,
                                     BuildProducer<ExcludedTypeBuildItem> excluded) {
        // The check uses the runtime classpath, so a class seen only by the deployment classpath
        // does not enable the bean.
        if (QuarkusClassLoader.isClassPresentAtRuntime(needs)) {
            beans.produce(AdditionalBeanBuildItem.unremovableOf(bean));
        } else {
            excluded.produce(new ExcludedTypeBuildItem(bean));
        }
    }

    /** The readiness check needs SmallRye Health, so include it only when that extension is present. */
    @BuildStep
    void readinessCheck(Capabilities capabilities,
                        BuildProducer<AdditionalBeanBuildItem> beans,
                        BuildProducer<ExcludedTypeBuildItem> excluded) {
        if (capabilities.isPresent("io.quarkus.smallrye.health")) {
            beans.produce(AdditionalBeanBuildItem.unremovableOf(READINESS_CHECK));
        } else {
            excluded.produce(new ExcludedTypeBuildItem(READINESS_CHECK));
        }
    }

    /**
     * Collects the migration scripts and Java migrations of the configured locations
     * and publishes them as the migration index.
     */
    @BuildStep
    void listMigrations(ApplicationArchivesBuildItem archives,
                        CombinedIndexBuildItem combined,
                        BuildProducer<GeneratedResourceBuildItem> generated,
                        BuildProducer<NativeImageResourceBuildItem> resources,
                        BuildProducer<ReflectiveClassBuildItem> reflective,
                        BuildProducer<ServiceProviderBuildItem> services) {
        // Configuration is read at build time. Only keys starting with "galmeren." are kept, and a
        // key with no value is skipped. The map keeps the order the config reports names in.
        Config config = ConfigProvider.getConfig();
        Map<String, String> settings = new LinkedHashMap<>();
        for (String name : config.getPropertyNames()) {
            if (name.startsWith("galmeren.")) {
                config.getOptionalValue(name, String.class).ifPresent(value -> settings.put(name, value));
            }
        }

        // only the folders configured for the databases are scanned
        List<String> databases = new ArrayList<>(List.of("default"));
        databases.addAll(Databases.names(settings));
        List<String> folders = new ArrayList<>();
        for (String database : databases) {
            // A database with no "galmeren.locations" setting scans "db/migration".
            String locations = Databases.settings(database, settings).getOrDefault("galmeren.locations", "db/migration");
            for (String location : locations.split(",")) {
                // " classpath:/db/migration/ " becomes "db/migration". "classpath:/" becomes empty
                // and is dropped. Folders keep first-seen order across databases.
                String folder = location.trim().replace("classpath:", "")
                        .replaceAll("^/+", "").replaceAll("/+$", "");
                if (!folder.isEmpty() && !folders.contains(folder)) {
                    folders.add(folder);
                }
            }
        }

        // only the migration files directly in a configured folder
        Set<String> sql = new TreeSet<>();
        for (ApplicationArchive archive : archives.getAllApplicationArchives()) {
            archive.accept(tree -> tree.walk(visit -> {
                String path = visit.getRelativePath("/");
                for (String folder : folders) {
                    // With folder "db/migration", "db/migration/V1__init.sql" matches, but
                    // "db/migration/old/V0.sql" does not, because another slash follows the folder
                    // prefix. The TreeSet sorts paths and drops one found in several archives.
                    if (path.startsWith(folder + "/") && path.endsWith(".sql")
                            && path.indexOf('/', folder.length() + 1) < 0) {
                        sql.add(path);
                    }
                }
            }));
        }

        Set<String> javaMigrations = new TreeSet<>();
        // Indirect implementors are included. Interfaces and abstract classes are skipped because
        // they cannot be constructed.
        for (ClassInfo type : combined.getIndex().getAllKnownImplementors(JAVA_MIGRATION)) {
            if (!type.isInterface() && !Modifier.isAbstract(type.flags())) {
                javaMigrations.add(type.name().toString());
            }
        }

        // The lists are handed over in sorted order, so the index content does not depend on
        // archive or index iteration order.
        MigrationIndex index = new MigrationIndex(folders, new ArrayList<>(sql), new ArrayList<>(javaMigrations));
        generated.produce(new GeneratedResourceBuildItem("META-INF/galmeren/migrations.idx",
                index.format().getBytes(StandardCharsets.UTF_8)));

        // the scripts and the index are registered as native image resources
        List<String> files = new ArrayList<>(sql);
        // The generated index must be listed as a resource itself, or a native image would not
        // contain it.
        files.add("META-INF/galmeren/migrations.idx");
        resources.produce(new NativeImageResourceBuildItem(files));

        // Java migrations are registered for reflective construction
        if (!javaMigrations.isEmpty()) {
            // Only constructors are registered, so a migration is built through its constructor
            // and not by other reflective access.
            reflective.produce(ReflectiveClassBuildItem.builder(javaMigrations.toArray(String[]::new))
                    .constructors().build());
        }

        // the runner discovers dialects through java.util.ServiceLoader
        services.produce(ServiceProviderBuildItem.allProvidersFromClassPath("org.galmeren.dialect.Dialect"));
    }

    /**
     * Carries the project's snapshots into the built application, generating those
     * the root archive does not already contain.
     */
    @BuildStep
    void packageSnapshot(OutputTargetBuildItem target,
                         ApplicationArchivesBuildItem archives,
                         BuildProducer<GeneratedResourceBuildItem> generated,
                         BuildProducer<NativeImageResourceBuildItem> resources) throws IOException {
        // The project directory is taken as the parent of the build output directory. If there is
        // no parent, no snapshots are packaged.
        Path project = target.getOutputDirectory().toAbsolutePath().getParent();
        if (project == null) {
            return;
        }

        Set<String> present = new TreeSet<>();
        archives.getRootArchive().accept(tree -> tree.walk(visit -> {
            String path = visit.getRelativePath("/");
            // Only the root archive is searched, so a snapshot.json under META-INF/galmeren/ in a
            // dependency does not count as present.
            if (path.startsWith("META-INF/galmeren/") && path.endsWith("/snapshot.json")) {
                present.add(path);
            }
        }));

        List<String> packaged = new ArrayList<>();
        for (Map.Entry<String, Path> snapshot : SnapshotStore.packaged(project).entrySet()) {
            // A snapshot already in the root archive is not generated again. It is still listed so
            // the native image includes it.
            if (present.contains(snapshot.getKey())) {
                packaged.add(snapshot.getKey());
                continue;
            }
            generated.produce(new GeneratedResourceBuildItem(snapshot.getKey(),
                    Files.readAllBytes(snapshot.getValue())));
            packaged.add(snapshot.getKey());
        }
        // No resource item is produced when there are no snapshots.
        if (!packaged.isEmpty()) {
            resources.produce(new NativeImageResourceBuildItem(packaged));
        }
    }

    /** Runs the migration at runtime init and marks the schema of every data source as ready. */
    @BuildStep
    @io.quarkus.deployment.annotations.Record(ExecutionTime.RUNTIME_INIT)
    void migrate(GalmerenRecorder recorder,
                 BeanContainerBuildItem beans,
                 List<JdbcDataSourceBuildItem> dataSources,
                 BuildProducer<JdbcDataSourceSchemaReadyBuildItem> schemaReady) {
        // The migration is recorded for runtime init. Steps that consume the schema-ready item are
        // ordered after this one, so their runtime-init work follows the migration.
        recorder.migrate();
        // Every JDBC data source is marked ready, whatever databases the Galmeren settings name.
        schemaReady.produce(new JdbcDataSourceSchemaReadyBuildItem(dataSources.stream()
                .map(JdbcDataSourceBuildItem::getName).toList()));
    }
}
