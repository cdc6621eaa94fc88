/*
 * Maps one stored system notice to the systemMsg table through LiteOrm column annotations; time is
 * kept as a long.
 */
package com.velteza.smartlife.user.bean;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

/**
 * A system notice kept in table systemMsg; systemMsg holds the notification's JSON text.
 */
@Table("systemMsg")
public class SystemMsg {

    /**
     * The database assigns id on insert, so a new row leaves it at 0.
     */
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    @Column("id")
    public int id;
    @Column("accid")
    public String accid;
    @Column("myMobile")
    public String myMobile;
    @Column("msgType")
    public String msgType;
    @Column("systemMsg")
    public String systemMsg;
    @Column("time")
    public long time;
    @Column("homeId")
    public String homeId;
}
