// Stand-in for LiteOrm's WhereBuilder (no registry serves LiteOrm): a WHERE clause with "?" marks and
// its values, which LiteOrm binds as SQL parameters.
package com.litesuits.orm.db.assit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WhereBuilder {
    private final Class<?> tableClass;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> args = new ArrayList<>();

    public WhereBuilder(Class<?> tableClass) {
        this.tableClass = tableClass;
    }

    public WhereBuilder(Class<?> tableClass, String where, Object[] whereArgs) {
        this(tableClass);
        where(where, whereArgs);
    }

    public static WhereBuilder create(Class<?> tableClass) {
        return new WhereBuilder(tableClass);
    }

    public WhereBuilder where(String where, Object... whereArgs) {
        return append(null, where, whereArgs);
    }

    public WhereBuilder and(String where, Object... whereArgs) {
        return append(" AND ", where, whereArgs);
    }

    public WhereBuilder in(String column, Object... values) {
        StringBuilder marks = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        return append(null, marks.append(")").toString(), values);
    }

    WhereBuilder append(String connector, String clause, Object[] clauseArgs) {
        if (connector != null && where.length() > 0) {
            where.append(connector);
        }
        where.append(clause);
        if (clauseArgs != null) {
            args.addAll(Arrays.asList(clauseArgs));
        }
        return this;
    }

    public Class<?> getTableClass() {
        return tableClass;
    }

    /** The clause text without "WHERE" ("" when empty). */
    public String createWhereString() {
        return where.toString();
    }

    public Object[] getWhereArgs() {
        return args.toArray();
    }
}
