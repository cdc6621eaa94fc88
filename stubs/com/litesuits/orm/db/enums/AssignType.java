// Stand-in for LiteOrm's AssignType (no registry serves LiteOrm).
package com.litesuits.orm.db.enums;

public enum AssignType {
    /** The database assigns the key on insert (a key of 0 means "not yet stored"). */
    AUTO_INCREMENT
}
