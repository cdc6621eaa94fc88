// Stand-in for LiteOrm's Relation (no registry serves LiteOrm).
package com.litesuits.orm.db.enums;

public enum Relation {
    OneToMany
}
