// Stand-in for Realm's Java API, written for this app: the real native core can't load on a JVM.
package io.realm;

import java.util.Map;
import java.util.Set;

/** One stored row (field name to value) during a migration. */
public final class DynamicRealmObject {
    private final Map<String, Object> row;
    private final Set<String> fields;

    DynamicRealmObject(Map<String, Object> row, Set<String> fields) {
        this.row = row;
        this.fields = fields;
    }

    public void set(String fieldName, Object value) {
        if (!fields.contains(fieldName)) throw new IllegalArgumentException("No field " + fieldName);
        row.put(fieldName, value);
    }
}
