// Stand-in for Realm's Java API, written for this app: the real native core can't load on a JVM.
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Classes of the stored rows during a migration, by simple class name ("AuthDB"). */
public final class RealmSchema {
    private final Map<String, List<Map<String, Object>>> stored;
    private final List<String> packages;
    private final Map<String, RealmObjectSchema> seen = new HashMap<>();

    /** stored: rows by class name, changed in place; packages: where a class without stored rows may live. */
    RealmSchema(Map<String, List<Map<String, Object>>> stored, List<String> packages) {
        this.stored = stored;
        this.packages = packages;
    }

    /** Null for a class that neither the store nor the app's model packages know. */
    public RealmObjectSchema get(String className) {
        RealmObjectSchema s = seen.get(className);
        if (s != null) return s;
        for (Map.Entry<String, List<Map<String, Object>>> e : stored.entrySet()) {
            String n = e.getKey();
            if (n.substring(n.lastIndexOf('.') + 1).equals(className)) s = new RealmObjectSchema(e.getValue(), RealmStore.modelClass(n));
        }
        if (s == null) {
            for (String p : packages) {
                Class<?> c = RealmStore.modelClass(p.isEmpty() ? className : p + "." + className);
                if (c == null) continue;
                List<Map<String, Object>> rows = new ArrayList<>();
                stored.put(c.getName(), rows);
                s = new RealmObjectSchema(rows, c);
                break;
            }
        }
        if (s != null) seen.put(className, s);
        return s;
    }
}
