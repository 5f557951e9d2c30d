// Stand-in for Realm's Java API, written for this app: the real native core can't load on a JVM.
package io.realm;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** One class's fields and stored rows during a migration. */
public final class RealmObjectSchema {
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final List<Map<String, Object>> rows;
    private final Set<String> fields = new LinkedHashSet<>();

    /** Fields are those of the stored rows; with no rows, the model class's (if it exists). */
    RealmObjectSchema(List<Map<String, Object>> rows, Class<?> model) {
        this.rows = rows;
        for (Map<String, Object> r : rows) fields.addAll(r.keySet());
        if (rows.isEmpty() && model != null) fields.addAll(RealmStore.fieldNames(model));
    }

    public Set<String> getFieldNames() {
        return new LinkedHashSet<>(fields);
    }

    public boolean hasField(String fieldName) {
        return fields.contains(fieldName);
    }

    /** Adds the field to every row, as 0 / false for a primitive type and null otherwise. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        if (!fields.add(fieldName)) throw new IllegalArgumentException("Field already exists: " + fieldName);
        Object initial = fieldType == boolean.class ? Boolean.FALSE : fieldType.isPrimitive() ? (Object) 0 : null;
        for (Map<String, Object> r : rows) r.put(fieldName, initial);
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (Map<String, Object> r : rows) function.apply(new DynamicRealmObject(r, fields));
        return this;
    }
}
