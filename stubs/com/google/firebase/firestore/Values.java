/*
 * Part of the stand-in for Cloud Firestore (see FirebaseFirestore). Turns app objects into stored
 * values and back: maps, lists, Long, Double, String, Boolean and Date are stored; a POJO becomes a
 * map of its public fields and public getters (minus @Exclude), and is rebuilt through its no-arg
 * constructor, its setters and its public fields. Also reads dotted field paths and orders values.
 */
package com.google.firebase.firestore;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Values {

    private Values() {
    }

    /** A deep copy of an app value in stored form. */
    static Object toStored(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte) {
            return ((Number) o).longValue();
        }
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof Character || o instanceof Enum) return o.toString();
        if (o instanceof Date) return new Date(((Date) o).getTime());
        if (o instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Map keys must be strings: " + e.getKey());
                }
                map.put((String) e.getKey(), toStored(e.getValue()));
            }
            return map;
        }
        if (o instanceof Collection) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) o) list.add(toStored(item));
            return list;
        }
        // Arrays are stored as lists here, whereas Firestore's mapper rejects arrays with an
        // IllegalArgumentException asking for Lists instead.
        if (o.getClass().isArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(o); i++) list.add(toStored(Array.get(o, i)));
            return list;
        }
        return pojoToMap(o);
    }

    /** The stored form of a document: a map, or an object whose properties become one. */
    @SuppressWarnings("unchecked")
    static HashMap<String, Object> toDocument(Object data) {
        Object stored = toStored(data);
        if (!(stored instanceof HashMap)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map or a custom object, but it was " + data);
        }
        return (HashMap<String, Object>) stored;
    }

    private static HashMap<String, Object> pojoToMap(Object o) {
        HashMap<String, Object> map = new HashMap<>();
        Set<String> excluded = new HashSet<>();
        try {
            for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) continue;
                    if (f.isAnnotationPresent(Exclude.class)) excluded.add(f.getName());
                    if (!Modifier.isPublic(mod) || excluded.contains(f.getName()) || map.containsKey(f.getName())) continue;
                    Object value = f.get(o);
                    // A null @ServerTimestamp field gets the device's current time when the object
                    // is encoded, unlike Firestore, which sends a sentinel that the server fills
                    // with its own commit time.
                    if (value == null && f.isAnnotationPresent(ServerTimestamp.class)) value = new Date();
                    map.put(f.getName(), toStored(value));
                }
            }
            for (Method m : o.getClass().getMethods()) {
                String name = getterProperty(m);
                // @ServerTimestamp on a getter is not checked here, so a null getter value stays
                // null, whereas Firestore honours the annotation on getters as it does on fields.
                if (name != null && !excluded.contains(name)) map.put(name, toStored(m.invoke(o)));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not serialize " + o.getClass().getName(), e);
        }
        return map;
    }

    private static String getterProperty(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0 || m.isBridge()
                || m.getDeclaringClass() == Object.class || m.getReturnType() == void.class
                || m.isAnnotationPresent(Exclude.class)) {
            return null;
        }
        String n = m.getName();
        int prefix = n.startsWith("get") ? 3 : n.startsWith("is") && m.getReturnType() == boolean.class ? 2 : 0;
        if (prefix == 0 || n.length() == prefix) return null;
        return Character.toLowerCase(n.charAt(prefix)) + n.substring(prefix + 1);
    }

    /** Rebuilds an object of the given class from a stored map. */
    @SuppressWarnings("unchecked")
    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        return (T) convert(data, type, type.getSimpleName());
    }

    private static Object convert(Object v, Type type, String where) {
        if (type instanceof WildcardType) type = ((WildcardType) type).getUpperBounds()[0];
        if (type instanceof ParameterizedType) {
            ParameterizedType p = (ParameterizedType) type;
            Class<?> raw = (Class<?>) p.getRawType();
            if (v == null) return null;
            if (Collection.class.isAssignableFrom(raw) && v instanceof List) {
                ArrayList<Object> list = new ArrayList<>();
                for (Object item : (List<?>) v) list.add(convert(item, p.getActualTypeArguments()[0], where));
                return list;
            }
            if (Map.class.isAssignableFrom(raw) && v instanceof Map) {
                HashMap<String, Object> map = new HashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    map.put((String) e.getKey(), convert(e.getValue(), p.getActualTypeArguments()[1], where + "." + e.getKey()));
                }
                return map;
            }
            type = raw;
        }
        if (!(type instanceof Class)) return copy(v);
        Class<?> c = (Class<?>) type;
        if (v == null || c == Object.class) return copy(v);
        if (c == String.class) {
            if (v instanceof String) return v;
        } else if (c == boolean.class || c == Boolean.class) {
            if (v instanceof Boolean) return v;
        } else if (c == int.class || c == Integer.class) {
            // The value is narrowed with intValue() without a range check, so a stored 3000000000
            // becomes -1294967296, whereas Firestore's mapper throws for a value outside the int
            // range.
            if (v instanceof Number) return ((Number) v).intValue();
        } else if (c == long.class || c == Long.class) {
            if (v instanceof Number) return ((Number) v).longValue();
        } else if (c == double.class || c == Double.class) {
            if (v instanceof Number) return ((Number) v).doubleValue();
        } else if (c == float.class || c == Float.class) {
            if (v instanceof Number) return ((Number) v).floatValue();
        } else if (c == Date.class) {
            if (v instanceof Date) return new Date(((Date) v).getTime());
        } else if (c.isEnum()) {
            if (v instanceof String) return enumValue(c, (String) v);
        } else if (Map.class.isAssignableFrom(c) || Collection.class.isAssignableFrom(c)) {
            if (v instanceof Map && c.isAssignableFrom(HashMap.class)
                    || v instanceof List && c.isAssignableFrom(ArrayList.class)) return copy(v);
        } else if (v instanceof Map) {
            return mapToPojo((Map<?, ?>) v, c, where);
        }
        throw new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + v.getClass().getName() + " to " + c.getSimpleName() + " (found in field '" + where + "')");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> c, String name) {
        return Enum.valueOf((Class) c, name);
    }

    private static Object mapToPojo(Map<?, ?> data, Class<?> c, String where) {
        Object target;
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            target = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. Class " + c.getName()
                    + " does not define a no-argument constructor.", e);
        }
        try {
            for (Map.Entry<?, ?> e : data.entrySet()) {
                String name = (String) e.getKey();
                Method setter = findSetter(c, name);
                Field field = setter == null ? findField(c, name) : null;
                if (setter == null && field == null) continue;
                Type type = setter != null ? setter.getGenericParameterTypes()[0] : field.getGenericType();
                Object value = convert(e.getValue(), type, name);
                if (value == null && (setter != null ? setter.getParameterTypes()[0] : field.getType()).isPrimitive()) continue;
                if (setter != null) setter.invoke(target, value);
                else field.set(target, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of " + c.getName() + " (" + where + ")", e);
        }
        return target;
    }

    private static Method findSetter(Class<?> c, String name) {
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : c.getMethods()) {
            if (m.getName().equals(setterName) && m.getParameterTypes().length == 1
                    && !Modifier.isStatic(m.getModifiers()) && !m.isAnnotationPresent(Exclude.class)) {
                return m;
            }
        }
        return null;
    }

    private static Field findField(Class<?> c, String name) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                int mod = f.getModifiers();
                if (!Modifier.isPublic(mod) || Modifier.isStatic(mod) || Modifier.isFinal(mod)
                        || f.isAnnotationPresent(Exclude.class)) return null;
                return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    /** A deep copy of a stored value, so callers never share the store's maps and lists. */
    static Object copy(Object v) {
        if (v instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) map.put((String) e.getKey(), copy(e.getValue()));
            return map;
        }
        if (v instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) v) list.add(copy(item));
            return list;
        }
        if (v instanceof Date) return new Date(((Date) v).getTime());
        return v;
    }

    /** The value at a dotted field path such as "cp_list.42"; null when absent. */
    static Object get(Map<String, Object> data, String path) {
        Object v = data;
        for (String part : path.split("\\.")) {
            if (!(v instanceof Map)) return null;
            v = ((Map<?, ?>) v).get(part);
        }
        return v;
    }

    static boolean has(Map<String, Object> data, String path) {
        Object v = data;
        for (String part : path.split("\\.")) {
            if (!(v instanceof Map) || !((Map<?, ?>) v).containsKey(part)) return false;
            v = ((Map<?, ?>) v).get(part);
        }
        return true;
    }

    /** Sets the value at a dotted field path, making the maps on the way. */
    @SuppressWarnings("unchecked")
    static void put(Map<String, Object> data, String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> map = data;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = map.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new HashMap<String, Object>();
                map.put(parts[i], next);
            }
            map = (Map<String, Object>) next;
        }
        map.put(parts[parts.length - 1], value);
    }

    /** SetOptions.merge(): maps are merged field by field, other values replaced. */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            Object old = into.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) e.getValue());
            } else {
                into.put(e.getKey(), e.getValue());
            }
        }
    }

    /** Firestore's order of types: null, booleans, numbers, dates, strings, lists, maps. */
    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Date) return 3;
        if (v instanceof String) return 4;
        if (v instanceof List) return 5;
        return 6;
    }

    static boolean sameType(Object a, Object b) {
        return rank(a) == rank(b);
    }

    static int compare(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
                // Double.compare puts NaN above every number, infinity included, whereas Firestore
                // orders NaN before all other numbers.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Date) a).compareTo((Date) b);
            case 4:
                return ((String) a).compareTo((String) b);
            case 5:
                List<?> la = (List<?>) a;
                List<?> lb = (List<?>) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int c = compare(la.get(i), lb.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(la.size(), lb.size());
            case 6:
                // Maps are ordered by hash code here, and two unequal maps with the same hash
                // compare as 0, whereas Firestore orders maps by their sorted keys and then their
                // values.
                return a.equals(b) ? 0 : Integer.compare(a.hashCode(), b.hashCode());
            default:
                return 0;
        }
    }
}
