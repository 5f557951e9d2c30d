// Stand-in for Realm's Java API, written for this app: the real native core can't load on a JVM.
package io.realm;

/** Base class of the app's model classes. Rows are the model objects themselves; this holds no state. */
public abstract class RealmObject {
    /** Deletes this object's row (inside a transaction). */
    public final void deleteFromRealm() {
        RealmStore.remove(this);
    }
}
