/*
 * Holds one shop product line and is both a LiteOrm "product" row and a Parcelable. A product can
 * be compared with another product by product id, or with a Shop by shop id. That second
 * comparison lets lists of mixed Shop and Product entries be searched by merchant.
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

@Table("product")
public class Product implements Parcelable{

	@PrimaryKey(AssignType.AUTO_INCREMENT)  // 设置主键自增长
	@Column("id")
	public int id; // 将属性在数据表中的字段名指定为"id"
	public String shopProductId;
	@Column("shopProductImg")
	public String shopProductImg;
	@Column("shopProductName")
	public String shopProductName;
	@Column("shopProductPrice")
	public String shopProductPrice;
	@Column("shopProductSum")
	public String shopProductSum;
	/**
	 * The default of 1 is a column default. A constructed object holds 0 here until time is set.
	 */
	@Default("1")
	@Column("time")
	public long time;//时间
	@Column("communityId")
	public String communityId;//所属哪一个小区
	@Column("shopManageId")
	public String shopManageId;//所属哪一个商家
	@Column("myMobile")
	public String myMobile;
	@Column("price")
	public String price;//总价
	/**
	 * Selection state lives only in memory. It is neither stored nor parceled, so it reads false
	 * after unparceling.
	 */
	@Ignore
	public boolean isCheck;

	/**
	 * Comparing with a Shop matches on shopManageId. This mirrors Shop.equals for a Product, so a
	 * product equals the shop that has the same shopManageId.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof Product){
			Product u=(Product) o;
			return shopProductId.equals(u.shopProductId);
		}else if(o instanceof Shop){
			Shop u=(Shop) o;
			return shopManageId.equals(u.shopManageId);
		}
		return super.equals(o);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes id, then 8 strings. The Parcel constructor must read them in this same order. The
	 * time, communityId and isCheck fields are not carried across.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.shopProductId);
		dest.writeString(this.shopProductImg);
		dest.writeString(this.shopProductName);
		dest.writeString(this.shopProductPrice);
		dest.writeString(this.shopProductSum);
		dest.writeString(this.myMobile);
		dest.writeString(this.price);
		dest.writeString(this.shopManageId);
	}

	public Product() {
	}

	protected Product(Parcel in) {
		this.id = in.readInt();
		this.shopProductId = in.readString();
		this.shopProductImg = in.readString();
		this.shopProductName = in.readString();
		this.shopProductPrice = in.readString();
		this.shopProductSum = in.readString();
		this.myMobile = in.readString();
		this.price = in.readString();
		this.shopManageId = in.readString();
	}

	public static final Creator<Product> CREATOR = new Creator<Product>() {
		@Override
		public Product createFromParcel(Parcel source) {
			return new Product(source);
		}

		@Override
		public Product[] newArray(int size) {
			return new Product[size];
		}
	};
}
