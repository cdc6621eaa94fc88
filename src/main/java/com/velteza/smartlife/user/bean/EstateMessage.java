/*
 * Stores one estate or community message for an owner accid as a row in LiteOrm's "estateMsg"
 * table.
 */
package com.velteza.smartlife.user.bean;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Default;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

@Table("estateMsg")
public class EstateMessage {

	/**
	 * LiteOrm fills this in on insert.
	 */
	@PrimaryKey(AssignType.AUTO_INCREMENT)  // 设置主键自增长
	@Column("id")
	public int id; // 将属性在数据表中的字段名指定为"id"
	@Column("accid")
	public String accid;// 拥有人
	@Column("communityId")
	public String communityId;
	@Column("communityName")
	public String communityName;
	@Column("content")
	public String content;
	@Column("homeAbbreviation")
	public String homeAbbreviation;
	@Column("img")
	public String img;
	@Column("imgPic")
	public String imgPic;
	@Column("links")
	public String links;
	@Column("messageId")
	public String messageId;
	@Column("mobile")
	public String mobile;
	@Column("myMobile")
	public String myMobile;
	@Column("nickName")
	public String nickName;
	@Column("padAccid")
	public String padAccid;
	@Column("title")
	public String title;
	/**
	 * The default of 1 applies to the table column. A newly constructed Java object still holds 0
	 * here until time is set.
	 */
	@Default("1")
	@Column("time")
	public long time;

}
