// Stand-in for Realm's Java API, written for this app: the real native core can't load on a JVM.
package io.realm;

/** The stored rows as field maps, handed to a RealmMigration. */
public final class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
