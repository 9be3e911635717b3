/*
 * Starts Quarkus with one unparsable script at db/migration/V1__Broken.sql and expects startup to
 * fail with an exception whose message names that migration, as MigrationRunner's wrapping
 * exception does.
 */
package org.galmeren.quarkus.deployment;

import static org.junit.jupiter.api.Assertions.*;

import io.quarkus.test.QuarkusUnitTest;

import org.jboss.shrinkwrap.api.asset.StringAsset;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

public class GalmerenFailureTest {

    @RegisterExtension
    static final QuarkusUnitTest TEST = new QuarkusUnitTest()
            .withApplicationRoot(jar -> jar.addAsResource(new StringAsset("CREATE TABLE"), "db/migration/V1__Broken.sql"))
            .assertException(e -> assertTrue(e.getMessage().contains("V1__Broken")));

    @Test
    public void failsTheStart() {
        fail();
    }
}
