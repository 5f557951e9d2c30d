// Stand-in for Realm's Java API, written for this app: the real native core can't load on a JVM.
package io.realm;

/** Called by Realm.getInstance when the stored schema version is below the configuration's. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
