// Stand-in for LiteOrm (no registry serves it): the app's local database on Android's SQLite.
// Each entity class maps to a table (@Table name, else the class name), made on first use. Its columns
// are the non-static fields (@Column name, else the field name) of the class and of superclasses that
// carry @Table; @Ignore fields and fields of other types than primitives, String and byte[] are skipped.
// An AUTO_INCREMENT key of 0 means "not stored yet": insert/save let SQLite assign it and write it back.
// Every value goes into the SQL as a parameter. Cascade: a @Mapping(OneToMany) list is saved, loaded and
// deleted with its owner, linked through the table "mapping_<owner table>_<child table>" (key1, key2).
package com.litesuits.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.litesuits.orm.db.DataBaseConfig;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Default;
import com.litesuits.orm.db.annotation.Ignore;
import com.litesuits.orm.db.annotation.Mapping;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.litesuits.orm.db.enums.AssignType;
import com.litesuits.orm.db.model.ColumnsValue;
import com.litesuits.orm.db.model.ConflictAlgorithm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LiteOrm {

    private final SQLiteOpenHelper helper;
    private final Set<String> madeTables = new HashSet<>();
    private final Map<Class<?>, Entity> entities = new HashMap<>();

    private LiteOrm(DataBaseConfig config) {
        helper = new SQLiteOpenHelper(config.context, config.dbName, null, config.dbVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            // Nothing runs when the version number changes, so the onUpdateListener given to
            // DataBaseConfig is never called; the real LiteOrm passes onUpgrade on to that
            // listener.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static LiteOrm newCascadeInstance(DataBaseConfig config) {
        return new LiteOrm(config);
    }

    /** Inserts the object (and its mapped children); returns the row id, or -1 on a conflict. */
    public long insert(Object entity) {
        return write(entity, false);
    }

    /** Inserts the object, or replaces the row with the same key (and its mapped children). */
    public long save(Object entity) {
        return write(entity, true);
    }

    /** Writes the object's columns into the row with its key (and saves its mapped children). */
    public int update(Object entity) {
        Entity e = entity(entity.getClass());
        SQLiteDatabase db = db(e);
        db.beginTransaction();
        try {
            ContentValues values = values(e, entity);
            values.remove(e.keyColumn);
            int n = db.update(e.table, values, e.keyColumn + "=?", new String[]{String.valueOf(get(e.key, entity))});
            writeChildren(db, e, entity);
            db.setTransactionSuccessful();
            return n;
        } finally {
            db.endTransaction();
        }
    }

    public int update(WhereBuilder where, ColumnsValue columnsValue, ConflictAlgorithm conflict) {
        Entity e = entity(where.getTableClass());
        StringBuilder sql = new StringBuilder("UPDATE ").append(conflict.getAlgorithm()).append(' ')
                .append(e.table).append(" SET ");
        List<Object> args = new ArrayList<>();
        for (int i = 0; i < columnsValue.columns.length; i++) {
            sql.append(i == 0 ? "" : ",").append(columnsValue.columns[i]).append("=?");
            args.add(columnsValue.values[i]);
        }
        sql.append(whereSql(where.createWhereString()));
        for (Object arg : where.getWhereArgs()) {
            args.add(arg);
        }
        return execute(db(e), sql.toString(), args.toArray());
    }

    public int delete(Object entity) {
        Entity e = entity(entity.getClass());
        return delete(e, e.keyColumn + "=?", new Object[]{get(e.key, entity)});
    }

    /** Deletes every row of the class's table. */
    public int delete(Class<?> type) {
        return delete(entity(type), "", new Object[0]);
    }

    public int delete(WhereBuilder where) {
        return delete(entity(where.getTableClass()), where.createWhereString(), where.getWhereArgs());
    }

    public <T> ArrayList<T> query(Class<T> type) {
        Entity e = entity(type);
        return read(db(e), e, "SELECT * FROM " + e.table, new Object[0]);
    }

    public <T> ArrayList<T> query(QueryBuilder<T> builder) {
        Entity e = entity(builder.getQueryClass());
        String sql = "SELECT * FROM " + e.table + whereSql(builder.getWhereBuilder().createWhereString())
                + (builder.getOrderBy() == null ? "" : " ORDER BY " + builder.getOrderBy());
        return read(db(e), e, sql, builder.getWhereBuilder().getWhereArgs());
    }

    // ---- rows ----

    private long write(Object entity, boolean replace) {
        Entity e = entity(entity.getClass());
        SQLiteDatabase db = db(e);
        db.beginTransaction();
        try {
            ContentValues values = values(e, entity);
            Object key = get(e.key, entity);
            boolean assign = e.autoKey && (key == null || ((Number) key).longValue() == 0);
            if (assign) {
                values.remove(e.keyColumn);
            }
            long id = replace ? db.insertWithOnConflict(e.table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
                    : db.insert(e.table, null, values);
            if (id != -1 && assign) {
                setNumber(e.key, entity, id);
            }
            if (id != -1) {
                writeChildren(db, e, entity);
            }
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    private void writeChildren(SQLiteDatabase db, Entity e, Object entity) {
        for (Field f : e.children) {
            Entity c = entity(childType(f));
            String link = linkTable(e, c);
            String key = String.valueOf(get(e.key, entity));
            db.delete(link, "key1=?", new String[]{key});
            Collection<?> list = (Collection<?>) get(f, entity);
            if (list == null) {
                continue;
            }
            for (Object child : list) {
                write(child, true);
                ContentValues row = new ContentValues();
                row.put("key1", key);
                row.put("key2", String.valueOf(get(c.key, child)));
                db.insert(link, null, row);
            }
        }
    }

    private int delete(Entity e, String where, Object[] args) {
        SQLiteDatabase db = db(e);
        db.beginTransaction();
        try {
            String owners = "SELECT " + e.keyColumn + " FROM " + e.table + whereSql(where);
            for (Field f : e.children) {
                Entity c = entity(childType(f));
                String link = linkTable(e, c);
                execute(db, "DELETE FROM " + c.table + " WHERE " + c.keyColumn + " IN (SELECT key2 FROM " + link
                        + " WHERE key1 IN (" + owners + "))", args);
                execute(db, "DELETE FROM " + link + " WHERE key1 IN (" + owners + ")", args);
            }
            int n = execute(db, "DELETE FROM " + e.table + whereSql(where), args);
            db.setTransactionSuccessful();
            return n;
        } finally {
            db.endTransaction();
        }
    }

    private <T> ArrayList<T> read(SQLiteDatabase db, Entity e, String sql, final Object[] args) {
        ArrayList<T> list = new ArrayList<>();
        Cursor cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                for (int i = 0; i < args.length; i++) {
                    DatabaseUtils.bindObjectToProgram(query, i + 1, args[i]);
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
        try {
            while (cursor.moveToNext()) {
                @SuppressWarnings("unchecked")
                T item = (T) newInstance(e.type);
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    Field f = e.columns.get(cursor.getColumnName(i));
                    if (f != null) {
                        setFromCursor(f, item, cursor, i);
                    }
                }
                list.add(item);
            }
        } finally {
            cursor.close();
        }
        for (Field f : e.children) {
            Entity c = entity(childType(f));
            for (T item : list) {
                String childSql = "SELECT * FROM " + c.table + " WHERE " + c.keyColumn + " IN (SELECT key2 FROM "
                        + linkTable(e, c) + " WHERE key1=?) ORDER BY " + c.keyColumn;
                set(f, item, read(db, c, childSql, new Object[]{String.valueOf(get(e.key, item))}));
            }
        }
        return list;
    }

    private static int execute(SQLiteDatabase db, String sql, Object[] args) {
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                DatabaseUtils.bindObjectToProgram(statement, i + 1, args[i]);
            }
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    private static String whereSql(String where) {
        return where == null || where.trim().isEmpty() ? "" : " WHERE " + where;
    }

    // ---- tables ----

    /** The database, with the entity's tables (and its children's and link tables) made. */
    private SQLiteDatabase db(Entity e) {
        SQLiteDatabase db = helper.getWritableDatabase();
        synchronized (madeTables) {
            if (madeTables.add(e.table)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(e.table).append(" (");
                boolean first = true;
                for (Map.Entry<String, Field> column : e.columns.entrySet()) {
                    Field f = column.getValue();
                    sql.append(first ? "" : ", ").append(column.getKey()).append(' ');
                    first = false;
                    if (f == e.key) {
                        sql.append(e.autoKey ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(f.getType()) + " PRIMARY KEY");
                    } else {
                        sql.append(sqlType(f.getType()));
                        Default value = f.getAnnotation(Default.class);
                        if (value != null) {
                            sql.append(" DEFAULT ").append(DatabaseUtils.sqlEscapeString(value.value()));
                        }
                    }
                }
                db.execSQL(sql.append(')').toString());
                for (Field f : e.children) {
                    Entity c = entity(childType(f));
                    db(c);
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + linkTable(e, c) + " (key1 TEXT, key2 TEXT)");
                }
            }
        }
        return db;
    }

    private static String linkTable(Entity owner, Entity child) {
        return "mapping_" + owner.table + "_" + child.table;
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == long.class || t == short.class || t == byte.class || t == boolean.class
                || t == Integer.class || t == Long.class || t == Short.class || t == Byte.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == float.class || t == double.class || t == Float.class || t == Double.class) {
            return "REAL";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        return t == String.class ? "TEXT" : null;
    }

    // ---- entity classes ----

    private static final class Entity {
        Class<?> type;
        String table;
        Field key;
        String keyColumn;
        boolean autoKey;
        final LinkedHashMap<String, Field> columns = new LinkedHashMap<>();
        final List<Field> children = new ArrayList<>();
    }

    private Entity entity(Class<?> type) {
        synchronized (entities) {
            Entity e = entities.get(type);
            if (e != null) {
                return e;
            }
            e = new Entity();
            e.type = type;
            Table table = type.getAnnotation(Table.class);
            e.table = table != null ? table.value() : type.getSimpleName();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                if (c != type && c.getAnnotation(Table.class) == null) {
                    break;
                }
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    f.setAccessible(true);
                    if (f.isAnnotationPresent(Mapping.class)) {
                        e.children.add(f);
                        continue;
                    }
                    if (sqlType(f.getType()) == null) {
                        continue;
                    }
                    Column column = f.getAnnotation(Column.class);
                    String name = column != null ? column.value() : f.getName();
                    PrimaryKey key = f.getAnnotation(PrimaryKey.class);
                    if (key != null) {
                        e.key = f;
                        e.keyColumn = name;
                        e.autoKey = key.value() == AssignType.AUTO_INCREMENT;
                    }
                    e.columns.put(name, f);
                }
            }
            if (e.key == null) {
                throw new IllegalArgumentException(type.getName() + " has no @PrimaryKey");
            }
            entities.put(type, e);
            return e;
        }
    }

    private static Class<?> childType(Field f) {
        return (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception ex) {
            throw new IllegalStateException("cannot make " + type.getName(), ex);
        }
    }

    // ---- field values ----

    private static ContentValues values(Entity e, Object entity) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Field> column : e.columns.entrySet()) {
            Object v = get(column.getValue(), entity);
            String name = column.getKey();
            if (v == null) {
                values.putNull(name);
            } else if (v instanceof Boolean) {
                values.put(name, (Boolean) v);
            } else if (v instanceof Float || v instanceof Double) {
                values.put(name, ((Number) v).doubleValue());
            } else if (v instanceof Number) {
                values.put(name, ((Number) v).longValue());
            } else if (v instanceof byte[]) {
                values.put(name, (byte[]) v);
            } else {
                values.put(name, v.toString());
            }
        }
        return values;
    }

    private static void setFromCursor(Field f, Object item, Cursor cursor, int i) {
        Class<?> t = f.getType();
        if (cursor.isNull(i)) {
            if (!t.isPrimitive()) {
                set(f, item, null);
            }
            return;
        }
        Object v;
        if (t == String.class) {
            v = cursor.getString(i);
        } else if (t == boolean.class || t == Boolean.class) {
            v = cursor.getType(i) == Cursor.FIELD_TYPE_STRING
                    ? Boolean.parseBoolean(cursor.getString(i)) || "1".equals(cursor.getString(i)) : cursor.getLong(i) != 0;
        } else if (t == int.class || t == Integer.class) {
            v = cursor.getInt(i);
        } else if (t == long.class || t == Long.class) {
            v = cursor.getLong(i);
        } else if (t == short.class || t == Short.class) {
            v = cursor.getShort(i);
        } else if (t == byte.class || t == Byte.class) {
            v = (byte) cursor.getInt(i);
        } else if (t == float.class || t == Float.class) {
            v = cursor.getFloat(i);
        } else if (t == double.class || t == Double.class) {
            v = cursor.getDouble(i);
        } else {
            v = cursor.getBlob(i);
        }
        set(f, item, v);
    }

    private static void setNumber(Field f, Object item, long id) {
        Class<?> t = f.getType();
        set(f, item, t == int.class || t == Integer.class ? (Object) (int) id : (Object) id);
    }

    private static Object get(Field f, Object item) {
        try {
            return f.get(item);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void set(Field f, Object item, Object value) {
        try {
            f.set(item, value);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
