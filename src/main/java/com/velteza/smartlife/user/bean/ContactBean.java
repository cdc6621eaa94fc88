/*
 * Holds one contact's profile, home and friend details, persisted by LiteOrm in the "contact"
 * table and passed between Android components as a Parcelable. Fields marked @Ignore (title,
 * position, childPostion, homeId, showLetter) are not stored in the table but are still written to
 * and read from the parcel. Identity for equals and hashCode rests only on accid. The sortLetters
 * value is handed to the index widget through getIndex.
 */
package com.velteza.smartlife.user.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.velteza.smartlife.user.widget.IndexItem;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Ignore;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

@Table("contact")
public class ContactBean implements Parcelable, IndexItem{

	@Column("id")
	public String id;
	@Column("communityName")
	public String communityName;
	@Column("nickName")
	public String nickName;
	@Column("memberType")
	public String memberType;
	@Column("myMobile")
	public String myMobile;
	@Column("headImage")
	public String headImage;
	@Column("neighborhoodId")
	public String neighborhoodId;
	@Ignore
	public String title;
	@Column("homeNickName")
	public String homeNickName;
	@Column("homePicImg")
	public String homePicImg;
	@Column("friendMobile")
	public String friendMobile;
	@Ignore
	public int position;
	@Ignore
	public int childPostion;
	@Column("accid")
	public String accid;
	@Column("token")
	public String token;//通信token(缺省)
	@Column("typeId")
	public String typeId;
	@Column("typeName")
	public String typeName;
	@Column("isMyContact")
	public String isMyContact;//是否通讯录,0否,1是
	@Ignore
	public String homeId;
	/**
	 * LiteOrm assigns this key on insert. It is not part of the parcel, so an unparceled copy has
	 * c_id 0.
	 */
	@Column("c_id")
	@PrimaryKey(AssignType.AUTO_INCREMENT)
	public int c_id;
	@Column("friendNickName")
	public String friendNickName;//好友的
	@Column("sortLetters")
	public String sortLetters;//拼音
	@Ignore
	public String showLetter;//显示拼音的
	@Column("familyMemberId")
	public String familyMemberId;
	@Column("primitive")
	public String primitive;//0代表后台有用户号码,1代表手机通讯录联系人
	@Column("remark")
	public String remark;
	
	public ContactBean() {
		
	}
	
	/**
	 * Two contacts are equal when their accid strings match, and a contact also equals a
	 * FamilyBean with the same accid. For example, a ContactBean and a FamilyBean that both hold
	 * accid "x" compare equal. Any other type falls back to identity.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof ContactBean){
			ContactBean u=(ContactBean) o;
			return accid.equals(u.accid);
		}else if(o instanceof FamilyBean){
			FamilyBean u=(FamilyBean) o;
			return accid.equals(u.accid);
		}
		return super.equals(o);
	}

	/**
	 * Uses the same accid that equals compares, so equal contacts hash alike. A null accid hashes
	 * to 0.
	 */
	@Override
	public int hashCode() {
		return accid != null ? accid.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes 23 strings and 2 ints. The order here must match the Parcel constructor exactly,
	 * since Parcel values carry no names. Adding a field means adding it at the same position in
	 * both methods.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.communityName);
		dest.writeString(this.nickName);
		dest.writeString(this.memberType);
		dest.writeString(this.myMobile);
		dest.writeString(this.headImage);
		dest.writeString(this.neighborhoodId);
		dest.writeString(this.title);
		dest.writeString(this.homeNickName);
		dest.writeString(this.homePicImg);
		dest.writeString(this.friendMobile);
		dest.writeInt(this.position);
		dest.writeInt(this.childPostion);
		dest.writeString(this.accid);
		dest.writeString(this.token);
		dest.writeString(this.typeId);
		dest.writeString(this.typeName);
		dest.writeString(this.isMyContact);
		dest.writeString(this.homeId);
		dest.writeString(this.friendNickName);
		dest.writeString(this.sortLetters);
		dest.writeString(this.showLetter);
		dest.writeString(this.familyMemberId);
		dest.writeString(this.primitive);
		dest.writeString(this.remark);
	}

	/**
	 * Reads values back in the same order writeToParcel wrote them. The two ints sit between
	 * friendMobile and accid.
	 */
	protected ContactBean(Parcel in) {
		this.id = in.readString();
		this.communityName = in.readString();
		this.nickName = in.readString();
		this.memberType = in.readString();
		this.myMobile = in.readString();
		this.headImage = in.readString();
		this.neighborhoodId = in.readString();
		this.title = in.readString();
		this.homeNickName = in.readString();
		this.homePicImg = in.readString();
		this.friendMobile = in.readString();
		this.position = in.readInt();
		this.childPostion = in.readInt();
		this.accid = in.readString();
		this.token = in.readString();
		this.typeId = in.readString();
		this.typeName = in.readString();
		this.isMyContact = in.readString();
		this.homeId = in.readString();
		this.friendNickName = in.readString();
		this.sortLetters = in.readString();
		this.showLetter = in.readString();
		this.familyMemberId = in.readString();
		this.primitive = in.readString();
		this.remark = in.readString();
	}

	public static final Creator<ContactBean> CREATOR = new Creator<ContactBean>() {
		@Override
		public ContactBean createFromParcel(Parcel source) {
			return new ContactBean(source);
		}

		@Override
		public ContactBean[] newArray(int size) {
			return new ContactBean[size];
		}
	};

	/**
	 * Feeds sortLetters to the index list, so contacts group under whatever that string holds.
	 */
	@Override
	public String getIndex() {
		return sortLetters;
	}
}
