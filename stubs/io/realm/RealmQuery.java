// Stand-in for Realm's Java API, written for this app: the real native core can't load on a JVM.
package io.realm;

import java.lang.reflect.Field;
import java.util.*;
import java.util.function.Predicate;

/** Conditions on named fields, all of which must hold (AND); results keep insertion order. */
public final class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Predicate<Object>> tests = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        fields.add(RealmStore.field(clazz, fieldName));
        tests.add(test);
        return this;
    }

    private static boolean sameNumber(Object v, Integer x) {
        return x == null ? v == null : v instanceof Number && ((Number) v).longValue() == x;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> sameNumber(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    /** Inclusive at both ends. */
    public RealmQuery<E> between(String fieldName, int from, int to) {
        return add(fieldName, v -> v instanceof Number && ((Number) v).longValue() >= from && ((Number) v).longValue() <= to);
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return add(fieldName, v -> {
            for (Integer x : values) if (sameNumber(v, x)) return true;
            return false;
        });
    }

    /** Largest value of a numeric field among the matches (Long, or Double for float fields); null if none. */
    public Number max(String fieldName) {
        Field f = RealmStore.field(clazz, fieldName);
        Number max = null;
        for (E row : rows()) {
            Object v = RealmStore.read(row, f);
            if (v != null && !(v instanceof Number)) throw new IllegalArgumentException("Not numeric: " + fieldName);
            if (v != null && (max == null || ((Number) v).doubleValue() > max.doubleValue())) max = (Number) v;
        }
        if (max == null) return null;
        return max instanceof Double || max instanceof Float ? (Number) max.doubleValue() : (Number) max.longValue();
    }

    public E findFirst() {
        List<E> r = rows();
        return r.isEmpty() ? null : r.get(0);
    }

    /**
     * In Realm the returned RealmResults is a live view that follows later changes to the data,
     * but this stub's results keep only the rows that matched at the moment of the call.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(rows());
    }

    private List<E> rows() {
        List<E> out = new ArrayList<>();
        RealmStore.LOCK.lock();
        try {
            next:
            for (E row : RealmStore.rows(clazz)) {
                for (int i = 0; i < tests.size(); i++) if (!tests.get(i).test(RealmStore.read(row, fields.get(i)))) continue next;
                out.add(row);
            }
        } finally {
            RealmStore.LOCK.unlock();
        }
        return out;
    }
}
