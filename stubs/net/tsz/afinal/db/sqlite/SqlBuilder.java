// Stand-in for afinal's ORM: builds the CREATE TABLE statement of an entity class.
package net.tsz.afinal.db.sqlite;

import java.lang.reflect.Field;

import net.tsz.afinal.utils.ClassUtils;

public class SqlBuilder {

    public static String getCreatTableSQL(Class<?> clazz) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append(ClassUtils.getTableName(clazz)).append(" (");
        Field key = ClassUtils.getPrimaryKeyField(clazz);
        boolean first = true;
        if (key != null) {
            sql.append(key.getName());
            if (ClassUtils.isAutoIncrement(key)) {
                sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            } else {
                sql.append(' ').append(ClassUtils.getSqlType(key.getType())).append(" PRIMARY KEY");
            }
            first = false;
        }
        for (Field f : ClassUtils.getColumnFields(clazz)) {
            if (!first) {
                sql.append(", ");
            }
            sql.append(f.getName()).append(' ').append(ClassUtils.getSqlType(f.getType()));
            first = false;
        }
        sql.append(")");
        return sql.toString();
    }
}
