// Stand-in for afinal's ORM (FinalDb): stores plain Java objects in android SQLite, one table per class.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.db.sqlite.DbModel;
import net.tsz.afinal.db.sqlite.SqlBuilder;
import net.tsz.afinal.utils.ClassUtils;

public class FinalDb {

    private static final String TAG = "FinalDb";

    /** Called when the stored database version is lower than the one given to create(). */
    public interface DbUpdateListener {
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private final SQLiteDatabase db;
    private final boolean debug;

    private FinalDb(SQLiteDatabase db, boolean debug) {
        this.db = db;
        this.debug = debug;
    }

    /**
     * Opens (creating or upgrading) the database dbName in the context's database folder. On upgrade
     * the listener is called; without a listener every table is dropped.
     */
    public static FinalDb create(Context context, String dbName, boolean debug, int dbVersion,
            final DbUpdateListener listener) {
        // Each call opens a new helper and connection, whereas afinal keeps and returns one
        // FinalDb per database name.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, dbName, null, dbVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (listener != null) {
                    listener.onUpgrade(db, oldVersion, newVersion);
                } else {
                    dropAllTables(db);
                }
            }
        };
        return new FinalDb(helper.getWritableDatabase(), debug);
    }

    private static void dropAllTables(SQLiteDatabase db) {
        List<String> names = new ArrayList<String>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
        try {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        for (String name : names) {
            db.execSQL("DROP TABLE IF EXISTS \"" + name + "\"");
        }
    }

    /** Inserts the object; an int/long key is numbered by the database and not read from the object. */
    public void save(Object entity) {
        checkTable(entity.getClass());
        insert(entity);
    }

    /** Inserts every object of the list in one transaction. */
    public void saveList(List<?> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        checkTable(list.get(0).getClass());
        db.beginTransaction();
        try {
            for (Object entity : list) {
                insert(entity);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Writes every non-key column of the row whose key equals the object's key. */
    public void update(Object entity) {
        Class<?> clazz = entity.getClass();
        checkTable(clazz);
        Field key = requireKey(clazz);
        ContentValues values = new ContentValues();
        for (Field f : ClassUtils.getColumnFields(clazz)) {
            put(values, f.getName(), read(f, entity));
        }
        String table = ClassUtils.getTableName(clazz);
        log("UPDATE " + table + " " + values + " WHERE " + key.getName() + " = ?");
        db.update(table, values, key.getName() + " = ?",
                new String[] {String.valueOf(read(key, entity))});
    }

    /** The object whose key equals id, or null. */
    public <T> T findById(Object id, Class<T> clazz) {
        checkTable(clazz);
        Field key = requireKey(clazz);
        String sql = "SELECT * FROM " + ClassUtils.getTableName(clazz) + " WHERE " + key.getName()
                + " = ?";
        log(sql);
        Cursor c = db.rawQuery(sql, new String[] {String.valueOf(id)});
        try {
            return c.moveToFirst() ? toEntity(c, clazz) : null;
        } finally {
            c.close();
        }
    }

    /** All stored objects of the class, in insertion order; an empty list if none. */
    public <T> List<T> findAll(Class<T> clazz) {
        checkTable(clazz);
        String sql = "SELECT * FROM " + ClassUtils.getTableName(clazz);
        log(sql);
        List<T> result = new ArrayList<T>();
        Cursor c = db.rawQuery(sql, null);
        try {
            while (c.moveToNext()) {
                result.add(toEntity(c, clazz));
            }
        } finally {
            c.close();
        }
        return result;
    }

    public void deleteAll(Class<?> clazz) {
        checkTable(clazz);
        String table = ClassUtils.getTableName(clazz);
        log("DELETE FROM " + table);
        db.delete(table, null, null);
    }

    /**
     * Runs the SQL as a query and returns its first row, or null. Moving to the first row executes the
     * statement, so an UPDATE given here is carried out (and null is returned).
     */
    public DbModel findDbModelBySQL(String sql) {
        log(sql);
        Cursor c = db.rawQuery(sql, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            DbModel model = new DbModel();
            for (int i = 0; i < c.getColumnCount(); i++) {
                model.set(c.getColumnName(i), c.getString(i));
            }
            return model;
        } finally {
            c.close();
        }
    }

    private void checkTable(Class<?> clazz) {
        String sql = SqlBuilder.getCreatTableSQL(clazz);
        log(sql);
        db.execSQL(sql);
    }

    private void insert(Object entity) {
        Class<?> clazz = entity.getClass();
        Field key = ClassUtils.getPrimaryKeyField(clazz);
        ContentValues values = new ContentValues();
        if (key != null && !ClassUtils.isAutoIncrement(key)) {
            put(values, key.getName(), read(key, entity));
        }
        for (Field f : ClassUtils.getColumnFields(clazz)) {
            put(values, f.getName(), read(f, entity));
        }
        String table = ClassUtils.getTableName(clazz);
        log("INSERT INTO " + table + " " + values);
        db.insert(table, null, values);
    }

    private static Field requireKey(Class<?> clazz) {
        Field key = ClassUtils.getPrimaryKeyField(clazz);
        if (key == null) {
            throw new IllegalArgumentException(clazz.getName() + " has no @Id field nor a field named id");
        }
        return key;
    }

    private static Object read(Field f, Object entity) {
        try {
            return f.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Values of other types, such as Date, are left out of the row here, whereas afinal also
     * stores Date fields.
     */
    private static void put(ContentValues values, String column, Object v) {
        if (v == null) {
            values.putNull(column);
        } else if (v instanceof String) {
            values.put(column, (String) v);
        } else if (v instanceof Integer) {
            values.put(column, (Integer) v);
        } else if (v instanceof Long) {
            values.put(column, (Long) v);
        } else if (v instanceof Boolean) {
            values.put(column, ((Boolean) v) ? 1 : 0);
        } else if (v instanceof Double) {
            values.put(column, (Double) v);
        } else if (v instanceof Float) {
            values.put(column, (Float) v);
        }
    }

    private static <T> T toEntity(Cursor c, Class<T> clazz) {
        try {
            java.lang.reflect.Constructor<T> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            T entity = ctor.newInstance();
            for (Field f : ClassUtils.getStorableFields(clazz)) {
                int i = c.getColumnIndex(f.getName());
                if (i < 0 || (c.isNull(i) && !f.getType().isPrimitive())) {
                    continue;
                }
                Class<?> t = f.getType();
                if (t == String.class) {
                    f.set(entity, c.getString(i));
                } else if (t == int.class || t == Integer.class) {
                    f.set(entity, c.getInt(i));
                } else if (t == long.class || t == Long.class) {
                    f.set(entity, c.getLong(i));
                } else if (t == boolean.class || t == Boolean.class) {
                    f.set(entity, c.getInt(i) != 0);
                } else if (t == double.class || t == Double.class) {
                    f.set(entity, c.getDouble(i));
                } else if (t == float.class || t == Float.class) {
                    f.set(entity, c.getFloat(i));
                }
            }
            return entity;
        } catch (Exception e) {
            throw new RuntimeException("cannot read " + clazz.getName() + " from the database", e);
        }
    }

    private void log(String sql) {
        if (debug) {
            Log.d(TAG, sql);
        }
    }
}
