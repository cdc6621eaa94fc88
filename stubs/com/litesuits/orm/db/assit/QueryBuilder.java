// Stand-in for LiteOrm's QueryBuilder (no registry serves LiteOrm): the query of one table, built as a
// WHERE clause with "?" marks (values bound as SQL parameters) and an order.
package com.litesuits.orm.db.assit;

public class QueryBuilder<T> {
    private final Class<T> queryClass;
    private final WhereBuilder whereBuilder;
    private String orderBy;

    public QueryBuilder(Class<T> queryClass) {
        this.queryClass = queryClass;
        this.whereBuilder = new WhereBuilder(queryClass);
    }

    /** Appends the clause of the given builder (its table class is not used). */
    public QueryBuilder<T> where(WhereBuilder builder) {
        whereBuilder.append(null, builder.createWhereString(), builder.getWhereArgs());
        return this;
    }

    public QueryBuilder<T> whereEquals(String column, Object value) {
        whereBuilder.append(null, column + "=?", new Object[]{value});
        return this;
    }

    public QueryBuilder<T> whereAppendAnd() {
        whereBuilder.append(null, " AND ", null);
        return this;
    }

    public QueryBuilder<T> whereAppend(String where, Object... whereArgs) {
        whereBuilder.append(null, where, whereArgs);
        return this;
    }

    public QueryBuilder<T> appendOrderDescBy(String column) {
        orderBy = (orderBy == null ? "" : orderBy + ", ") + column + " DESC";
        return this;
    }

    public Class<T> getQueryClass() {
        return queryClass;
    }

    public WhereBuilder getWhereBuilder() {
        return whereBuilder;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
