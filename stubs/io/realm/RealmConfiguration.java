// Stand-in for Realm's Java API, written for this app: the real native core can't load on a JVM.
package io.realm;

public final class RealmConfiguration {
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(Builder b) {
        schemaVersion = b.schemaVersion;
        migration = b.migration;
    }

    /**
     * Creating a Builder in Realm throws IllegalStateException unless Realm.init(Context) has
     * already run; this stub's Builder has no such check, so a configuration can be built before
     * init.
     */
    public static final class Builder {
        private long schemaVersion;
        private RealmMigration migration;

        public Builder schemaVersion(long version) {
            if (version < 0) throw new IllegalArgumentException("Realm schema version numbers must be 0 or higher");
            schemaVersion = version;
            return this;
        }

        public Builder migration(RealmMigration m) {
            if (m == null) throw new IllegalArgumentException("A non-null migration must be provided");
            migration = m;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
