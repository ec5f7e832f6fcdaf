// Stand-in for afinal's ORM: maps an entity class to its table, key field and column fields.
package net.tsz.afinal.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;

public class ClassUtils {

    /** Fully qualified class name with '.' replaced by '_'. */
    public static String getTableName(Class<?> clazz) {
        return clazz.getName().replace('.', '_');
    }

    /** The field annotated @Id, else the field named "id"; null if neither exists. */
    public static Field getPrimaryKeyField(Class<?> clazz) {
        Field named = null;
        for (Field f : getStorableFields(clazz)) {
            if (f.isAnnotationPresent(Id.class)) {
                return f;
            }
            if (named == null && f.getName().equals("id")) {
                named = f;
            }
        }
        return named;
    }

    /** True for an int/Integer/long/Long key, which the database numbers itself. */
    public static boolean isAutoIncrement(Field key) {
        Class<?> t = key.getType();
        return t == int.class || t == Integer.class || t == long.class || t == Long.class;
    }

    /** The non-key columns of the entity. */
    public static List<Field> getColumnFields(Class<?> clazz) {
        Field key = getPrimaryKeyField(clazz);
        List<Field> result = new ArrayList<Field>();
        for (Field f : getStorableFields(clazz)) {
            if (!f.equals(key)) {
                result.add(f);
            }
        }
        return result;
    }

    /** Non-static, non-transient fields of supported types, in this class and its superclasses. */
    public static List<Field> getStorableFields(Class<?> clazz) {
        List<Field> result = new ArrayList<Field>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                        || getSqlType(f.getType()) == null) {
                    continue;
                }
                f.setAccessible(true);
                result.add(f);
            }
        }
        return result;
    }

    /** SQLite column type for a supported Java type, null if the type is not stored. */
    public static String getSqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        return null;
    }
}
