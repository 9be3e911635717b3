/*
 * Lets code outside this package create a GalmerenProcessor, whose class is package-private.
 */
package org.galmeren.quarkus.deployment;

public final class GalmerenProcessor$$accessor {
    private GalmerenProcessor$$accessor() {
    }
    /**
     * Returns a new instance per call, typed Object because the processor type isn't public.
     */
    public static Object construct() {
        return new org.galmeren.quarkus.deployment.GalmerenProcessor();
    }
}
