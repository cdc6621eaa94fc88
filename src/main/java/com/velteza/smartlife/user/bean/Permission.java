/*
 * Stores one permission or friend-request record in LiteOrm's "permission" table. The record links
 * a respondent and an applicant by accid, name and picture, along with the message type,
 * verification text, time and room details.
 */
package com.velteza.smartlife.user.bean;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Default;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

@Table("permission")
public class Permission{
	
	/**
	 * LiteOrm assigns this key on insert.
	 */
	@PrimaryKey(AssignType.AUTO_INCREMENT)  // 设置主键自增长
    @Column("id")
	public int id; // 将属性在数据表中的字段名指定为"id"
	@Column("myMobile")
	public String myMobile;
	@Column("accid")
	public String accid;
	@Column("respondentFamilyMemberId")
	public String respondentFamilyMemberId;//对方id
	@Column("respondentAccId")
	public String respondentAccId;//对方accid
	@Column("respondentName")
	public String respondentName;//对方姓名
	@Column("respondentImgPic")
	public String respondentImgPic;//对方头像
	@Column("applicantAccId")
	public String applicantAccId;//申请人accid
	@Column("applicantName")
	public String applicantName;//申请人姓名
	@Column("applicantImgPic")
	public String applicantImgPic;//申请人头像
	@Column("msgType")
	public String msgType;//消息类型 :
	//1.成员间:好友申请,好友申请被拒绝
	//2.陌生人:互相查看权限申请 查看对方权限申请，
	//	拒绝互相查看权限，拒绝单方面查看权限，同意查看权限，同意访问权限
	@Column("systemMsg")
	public String systemMsg;//系统消息
	@Column("verificationInformation")
	public String verificationInformation;//验证信息
	/**
	 * The default of 1 applies to the table column. A constructed object holds 0 until time is
	 * set.
	 */
	@Default("1")
	@Column("time")
	public long time;//时间
	@Column("homeId")
	public String homeId;//16进制房间号
	@Column("isPadShowContact")
	public String isPadShowContact;//访问权限，0否1是，
	@Column("liveInThisRoom")
	public String liveInThisRoom;//1表示住在这里，0表示访问权限
	@Column("roomNumber")
	public String roomNumber;//真实房间号
	@Column("homeName")
	public String homeName;//房间名称
	
	/**
	 * Two records are equal when their accid strings match, even if the respondent, applicant or
	 * message type differ. For example, two requests stored under the same accid compare equal.
	 * Other types fall back to identity.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof Permission){
			Permission u=(Permission) o;
			return accid.equals(u.accid);
		}
		return super.equals(o);
	}
}
