// Stand-in for Fabric's Kit (not served for the JVM): a tool that Fabric.with starts.
package io.fabric.sdk.android;

/**
 * A tool started by {@link Fabric#with}.
 */
public abstract class Kit {
}
