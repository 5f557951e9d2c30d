// Stand-in for Realm's Java API, written for this app: the real native core can't load on a JVM.
package io.realm;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

/**
 * A cheap view onto the one process-wide store (RealmStore). Instances hold no state, so close() does
 * nothing and any instance may be used from any thread. Realm.init(Context) must run first.
 */
public final class Realm {
    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm() {
    }

    /** Resets the store and reloads it from the files directory of the given context. */
    public static void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        RealmStore.init(context.getFilesDir());
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        RealmStore.setDefaultConfiguration(configuration);
    }

    public static Realm getDefaultInstance() {
        RealmStore.open(null);
        return new Realm();
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        RealmStore.open(configuration);
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /** Runs the block holding the store lock; persists afterwards unless it threw. */
    public void executeTransaction(Transaction transaction) {
        RealmStore.transaction(this, transaction);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        return RealmStore.create(clazz, primaryKeyValue);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        return RealmStore.put(object, false);
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return RealmStore.put(object, true);
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        if (objects == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        List<E> stored = new ArrayList<>();
        for (E o : objects) stored.add(RealmStore.put(o, true));
        return stored;
    }

    /** An unmanaged copy of a stored object. */
    public <E extends RealmObject> E copyFromRealm(E object) {
        return RealmStore.copy(object);
    }

    public void close() {
    }
}
