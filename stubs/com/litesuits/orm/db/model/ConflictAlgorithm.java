// Stand-in for LiteOrm's ConflictAlgorithm (no registry serves LiteOrm): the "OR ..." part of an UPDATE.
package com.litesuits.orm.db.model;

public enum ConflictAlgorithm {
    None("");

    private final String sql;

    ConflictAlgorithm(String sql) {
        this.sql = sql;
    }

    public String getAlgorithm() {
        return sql;
    }
}
