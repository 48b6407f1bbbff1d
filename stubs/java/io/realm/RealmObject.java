// Stand-in for Realm's RealmObject (not served for the JVM): the base class of the stored models.
package io.realm;

/**
 * Base class of every model kept by {@link Realm}; the store keeps one table per subclass.
 */
public abstract class RealmObject {
}
