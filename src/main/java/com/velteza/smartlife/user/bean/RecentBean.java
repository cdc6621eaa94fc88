/*
 * Holds one entry of the recent-conversation list, stored in LiteOrm's "recent" table and passed
 * between components as a Parcelable. An entry is identified by accid. equals matches it against
 * another entry, a NIM SDK IMMessage by session id, or a RecentContact by contact id. That lets
 * SDK events be located in a list of these beans.
 */
package com.velteza.smartlife.user.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Default;
import com.litesuits.orm.db.annotation.Ignore;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;

@Table("recent")
public class RecentBean implements Parcelable{
	
	/**
	 * LiteOrm assigns this key on insert.
	 */
	@PrimaryKey(AssignType.AUTO_INCREMENT)  // 设置主键自增长
	@Column("id")
	public int id; // 将属性在数据表中的字段名指定为"id"
	@Column("accid")
	public String accid;
	@Column("content")
	public String content;
	@Column("imgPic")
	public String imgPic;
	@Column("msgType")
	public String msgType;//消息类型:1.公共消息,2成员间消息,3.陌生人消息,4.系统消息,5验证,6申请好友成功,7联系人不合法
	@Column("nickName")
	public String nickName;
	@Column("neighborhoodId")
	public String neighborhoodId;//小区id
	@Column("communityName")
	public String communityName;//小区名称
	@Column("c_id")
	public String c_id;//小区id
	@Column("homeNickName")
	public String homeNickName;//房间名称
	@Column("mobile")
	public String mobile;//手机号
	@Column("homeId")
	public String homeId;//房间id
	@Column("systemMsg")
	public String systemMsg;//系统消息
	/**
	 * Held as a plain int, with no check that keeps it from going negative.
	 */
	@Column("unreadCount")
	public int unreadCount;//未读数量
	@Column("familyMemberId")
	public String familyMemberId;//familyMemberId
	@Default("1")
	@Column("time")
	public long time;
	/**
	 * The position is not stored in the table but is parceled, so it survives moving between
	 * components.
	 */
	@Ignore
	public int position;//标记position
	/**
	 * New rows get 0 from the column default. A constructed Java object also starts at 0.
	 */
	@Column("isFriend")
	@Default("0")
	public int isFriend;//是否是好友，0不是，1是,通用
	@Column("shopId")
	public String shopId;//店铺名称，isFriend为5时，
	@Column("sellAccid")
	public String sellAccid;//对方的id
	@Column("myMobile")
	public String myMobile;
	@Column("friendNickName")
	public String friendNickName;//好友备注
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes 22 values, including one long (time) and four ints (id, unreadCount, position,
	 * isFriend). The Parcel constructor must read them with the same types in the same order, or
	 * every later field shifts.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.accid);
		dest.writeString(this.content);
		dest.writeString(this.imgPic);
		dest.writeString(this.msgType);
		dest.writeString(this.nickName);
		dest.writeLong(this.time);
		dest.writeString(this.neighborhoodId);
		dest.writeString(this.c_id);
		dest.writeString(this.communityName);
		dest.writeString(this.homeNickName);
		dest.writeString(this.mobile);
		dest.writeString(this.homeId);
		dest.writeString(this.systemMsg);
		dest.writeInt(this.unreadCount);
		dest.writeInt(this.position);
		dest.writeInt(this.isFriend);
		dest.writeString(this.shopId);
		dest.writeString(this.myMobile);
		dest.writeString(this.friendNickName);
		dest.writeString(this.familyMemberId);
		dest.writeString(this.sellAccid);
	}

	public RecentBean() {
	}

	/**
	 * Each read here pairs with the write at the same position in writeToParcel.
	 */
	protected RecentBean(Parcel in) {
		this.id = in.readInt();
		this.accid = in.readString();
		this.content = in.readString();
		this.imgPic = in.readString();
		this.msgType = in.readString();
		this.nickName = in.readString();
		this.time = in.readLong();
		this.neighborhoodId = in.readString();
		this.c_id = in.readString();
		this.communityName = in.readString();
		this.homeNickName = in.readString();
		this.mobile = in.readString();
		this.homeId = in.readString();
		this.systemMsg = in.readString();
		this.unreadCount = in.readInt();
		this.position = in.readInt();
		this.isFriend = in.readInt();
		this.shopId = in.readString();
		this.myMobile = in.readString();
		this.friendNickName = in.readString();
		this.familyMemberId = in.readString();
		this.sellAccid = in.readString();
	}

	public static final Creator<RecentBean> CREATOR = new Creator<RecentBean>() {
		@Override
		public RecentBean createFromParcel(Parcel source) {
			return new RecentBean(source);
		}

		@Override
		public RecentBean[] newArray(int size) {
			return new RecentBean[size];
		}
	};

	/**
	 * Matches accid against the other object's id as chosen by its type. For example, an entry
	 * with accid "a1" equals an IMMessage whose getSessionId() returns "a1", or a RecentContact
	 * whose getContactId() returns "a1". Other types fall back to identity.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof RecentBean){
			RecentBean u=(RecentBean) o;
			return accid.equals(u.accid);
		}else if(o instanceof IMMessage){
			IMMessage u=(IMMessage) o;
			return accid.equals(u.getSessionId());
		}else if(o instanceof RecentContact){
			RecentContact u=(RecentContact) o;
			return accid.equals(u.getContactId());
		}
		return super.equals(o);
	}
}
