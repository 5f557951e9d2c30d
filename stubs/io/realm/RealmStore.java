// Stand-in for Realm's Java API, written for this app: the real native core can't load on a JVM.
package io.realm;

import io.realm.annotations.PrimaryKey;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import org.json.*;

/**
 * The one process-wide store behind every Realm instance: per model class, the app's own objects keyed by
 * primary key, in the order first stored. One re-entrant lock guards it. After each transaction it is
 * written to filesDir/realm-store.json as
 * {"schemaVersion": 3, "classes": {"com.example.AuthDB": [{"uid": "..", "site_id": 0, ...}, ...], ...}}.
 * Fields are the model's instance fields (Kotlin backing fields), read and written by reflection. The
 * primary key is the field carrying io.realm.annotations.PrimaryKey: that annotation has RUNTIME
 * retention and FIELD target, so Kotlin puts it on the backing field, visible to reflection.
 */
final class RealmStore {
    static final ReentrantLock LOCK = new ReentrantLock();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<Object, RealmObject>> tables = new LinkedHashMap<>();
    private static boolean initialized;
    private static File file; // null: kept in memory only
    private static boolean loaded; // the file existed at init
    private static long version;
    private static RealmConfiguration defaultConfiguration;
    /** Rows read from the file (by class name) until the first open turns them into objects. */
    private static Map<String, List<Map<String, Object>>> stored;
    private static int depth; // transaction nesting of the lock holder

    /** Forgets everything in memory (tests share one JVM), then loads the file if there is one. */
    static void init(File filesDir) {
        LOCK.lock();
        try {
            initialized = true;
            file = filesDir == null ? null : new File(filesDir, "realm-store.json");
            tables.clear();
            defaultConfiguration = null;
            version = 0;
            stored = new LinkedHashMap<>();
            loaded = file != null && file.exists();
            if (loaded) load();
        } finally {
            LOCK.unlock();
        }
    }

    static void setDefaultConfiguration(RealmConfiguration configuration) {
        LOCK.lock();
        defaultConfiguration = configuration;
        LOCK.unlock();
    }

    /**
     * The first open after init migrates the file's rows if their version is below the configuration's,
     * then turns them into model objects (a field a row lacks keeps the class default). A later open
     * with a higher version only records it.
     */
    static void open(RealmConfiguration config) {
        LOCK.lock();
        try {
            if (!initialized) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            if (config == null) config = defaultConfiguration;
            boolean upgrade = config != null && config.schemaVersion > version;
            if (stored != null) {
                if (upgrade && loaded && config.migration != null) {
                    List<String> packages = new ArrayList<>();
                    for (String n : stored.keySet()) packages.add(packageOf(n));
                    packages.add(packageOf(config.migration.getClass().getName()));
                    config.migration.migrate(new DynamicRealm(new RealmSchema(stored, packages)), version, config.schemaVersion);
                }
                for (Map.Entry<String, List<Map<String, Object>>> e : stored.entrySet()) {
                    Class<?> c = modelClass(e.getKey());
                    if (c == null) continue; // a class the app no longer has: its rows are dropped
                    Map<Object, RealmObject> t = table(c);
                    for (Map<String, Object> row : e.getValue()) {
                        RealmObject o = (RealmObject) newObject(c);
                        for (Field f : fields(c)) if (row.containsKey(f.getName())) write(o, f, row.get(f.getName()));
                        t.put(key(o), o);
                    }
                }
                stored = null;
            }
            if (upgrade) {
                version = config.schemaVersion;
                save();
            }
        } finally {
            LOCK.unlock();
        }
    }

    static void transaction(Realm realm, Realm.Transaction block) {
        if (block == null) throw new IllegalArgumentException("Transaction should not be null");
        LOCK.lock();
        depth++;
        boolean done = false;
        try {
            block.execute(realm);
            done = true;
        } finally {
            depth--;
            try {
                if (done && depth == 0) save();
            } finally {
                LOCK.unlock();
            }
        }
    }

    static <E extends RealmObject> E create(Class<E> c, Object primaryKeyValue) {
        Field pk = primaryKey(c);
        if (pk == null) throw new IllegalArgumentException(c.getSimpleName() + " has no primary key");
        E o = newObject(c);
        write(o, pk, primaryKeyValue);
        return put(o, false);
    }

    /** Stores the object itself; an object already stored is returned as is. */
    static <E extends RealmObject> E put(E o, boolean update) {
        if (o == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        LOCK.lock();
        try {
            if (depth == 0) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
            Map<Object, RealmObject> t = table(o.getClass());
            Object key = key(o);
            RealmObject old = t.get(key);
            if (old != o) {
                if (old != null && !update) throw new IllegalArgumentException("Primary key value already exists: " + key);
                t.put(key, o); // replacing keeps the row's first position
            }
            return o;
        } finally {
            LOCK.unlock();
        }
    }

    /** A new object holding the same field values; changing it leaves the stored one as it is. */
    static <E extends RealmObject> E copy(E o) {
        if (o == null) throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        LOCK.lock();
        try {
            @SuppressWarnings("unchecked") E c = (E) newObject(o.getClass());
            for (Field f : fields(o.getClass())) write(c, f, read(o, f));
            return c;
        } finally {
            LOCK.unlock();
        }
    }

    /** Removes the object's row. */
    static void remove(RealmObject o) {
        LOCK.lock();
        try {
            if (depth == 0) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
            table(o.getClass()).remove(key(o));
        } finally {
            LOCK.unlock();
        }
    }

    /** Callers hold LOCK. */
    @SuppressWarnings("unchecked")
    static <E extends RealmObject> List<E> rows(Class<E> c) {
        return new ArrayList<>((Collection<E>) table(c).values());
    }

    private static Map<Object, RealmObject> table(Class<?> c) {
        return tables.computeIfAbsent(c, k -> new LinkedHashMap<>());
    }

    private static Object key(RealmObject o) {
        Field pk = primaryKey(o.getClass());
        return pk == null ? o : read(o, pk);
    }

    static List<Field> fields(Class<?> c) {
        return FIELDS.computeIfAbsent(c, k -> {
            List<Field> out = new ArrayList<>();
            for (Class<?> x = k; x != null && x != RealmObject.class && x != Object.class; x = x.getSuperclass()) {
                List<Field> own = new ArrayList<>();
                for (Field f : x.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.getName().startsWith("$")) continue;
                    f.setAccessible(true);
                    own.add(f);
                }
                out.addAll(0, own);
            }
            return out;
        });
    }

    static List<String> fieldNames(Class<?> c) {
        List<String> names = new ArrayList<>();
        for (Field f : fields(c)) names.add(f.getName());
        return names;
    }

    static Field field(Class<?> c, String name) {
        for (Field f : fields(c)) if (f.getName().equals(name)) return f;
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + c.getSimpleName());
    }

    private static Field primaryKey(Class<?> c) {
        for (Field f : fields(c)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    static Object read(Object o, Field f) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Numbers are converted to the field's type; null leaves a primitive field as it is. */
    private static void write(Object o, Field f, Object v) {
        Class<?> t = f.getType();
        if (v == null && t.isPrimitive()) return;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (t == int.class || t == Integer.class) v = n.intValue();
            else if (t == long.class || t == Long.class) v = n.longValue();
            else if (t == double.class || t == Double.class) v = n.doubleValue();
            else if (t == float.class || t == Float.class) v = n.floatValue();
        }
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E newObject(Class<E> c) {
        try {
            Constructor<E> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(c.getName() + " needs a no-argument constructor", e);
        }
    }

    /** The model class of that name, or null if there is none. */
    static Class<?> modelClass(String name) {
        try {
            Class<?> c = Class.forName(name, false, RealmStore.class.getClassLoader());
            return RealmObject.class.isAssignableFrom(c) ? c : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static String packageOf(String className) {
        int i = className.lastIndexOf('.');
        return i < 0 ? "" : className.substring(0, i);
    }

    private static void load() {
        try {
            JSONObject root = new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            version = root.getLong("schemaVersion");
            JSONObject classes = root.getJSONObject("classes");
            for (Iterator<String> it = classes.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONArray rows = classes.getJSONArray(name);
                List<Map<String, Object>> list = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject o = rows.getJSONObject(i);
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                        String f = k.next();
                        Object v = o.get(f);
                        row.put(f, v == JSONObject.NULL ? null : v);
                    }
                    list.add(row);
                }
                stored.put(name, list);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private static void save() {
        if (file == null) return;
        try {
            JSONObject classes = new JSONObject();
            for (Map.Entry<Class<?>, Map<Object, RealmObject>> e : tables.entrySet()) {
                JSONArray rows = new JSONArray();
                for (RealmObject o : e.getValue().values()) {
                    JSONObject row = new JSONObject();
                    for (Field f : fields(e.getKey())) {
                        Object v = read(o, f);
                        row.put(f.getName(), v == null ? JSONObject.NULL : v);
                    }
                    rows.put(row);
                }
                classes.put(e.getKey().getName(), rows);
            }
            JSONObject root = new JSONObject().put("schemaVersion", version).put("classes", classes);
            file.getParentFile().mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            Files.writeString(tmp.toPath(), root.toString(1), StandardCharsets.UTF_8);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
