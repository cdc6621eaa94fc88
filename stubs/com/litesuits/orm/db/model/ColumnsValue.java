// Stand-in for LiteOrm's ColumnsValue (no registry serves LiteOrm): the columns and new values of an
// update.
package com.litesuits.orm.db.model;

public class ColumnsValue {
    public final String[] columns;
    public final Object[] values;

    public ColumnsValue(String[] columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }
}
