/*
 * Represents one merchant as both a LiteOrm "Shop" row and a section entry in a sectioned list. A
 * header row carries the section text, and an item row wraps a Product. Shops and products compare
 * equal by shopManageId. clone copies a shop along with a new list holding the same products.
 */
package com.velteza.smartlife.user.bean;

import com.chad.library.adapter.base.entity.SectionEntity;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Default;
import com.litesuits.orm.db.annotation.Ignore;
import com.litesuits.orm.db.annotation.Mapping;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;
import com.litesuits.orm.db.enums.Relation;

import java.util.ArrayList;

@Table("Shop")
public class Shop extends SectionEntity<Product> implements Cloneable{
	
	@PrimaryKey(AssignType.AUTO_INCREMENT)  // 设置主键自增长
	@Column("id")
	public int id; // 将属性在数据表中的字段名指定为"id"
	@Default("1")
	@Column("time")
	public long time;//时间
	@Column("shopManageId")
	public String shopManageId;//所属哪一个商家
	@Column("shopManageName")
	public String shopManageName;
	@Column("shopManageImg")
	public String shopManageImg;
	@Column("shopManageAccid")
	public String shopManageAccid;
	@Column("myMobile")
	public String myMobile;
	@Column("communityId")
	public String communityId;
	/**
	 * LiteOrm maps this as a one-to-many link to Product rows rather than a column.
	 */
	@Mapping(Relation.OneToMany)
	public ArrayList<Product> products;//关联的数据
	@Default("false")
	@Column("isCheck")
	public boolean isCheck;
	/**
	 * The count is kept only in memory and is not stored in the table.
	 */
	@Ignore
	public int productSize;//产品数量
	
	
	/**
	 * Builds a header row, where the section library holds isHeader and text, plus the merchant
	 * details.
	 */
	public Shop(boolean isHeader, String text,String shopManageAccid,String shopManageId,String shopManageImg,String shopManageName,String myMobile) {
		super(isHeader, text);
		this.shopManageAccid=shopManageAccid;
		this.shopManageId=shopManageId;
		this.shopManageImg=shopManageImg;
		this.shopManageName=shopManageName;
		this.myMobile=myMobile;
	}

	public Shop() {
		
	}

	/**
	 * super.clone already copies every field, and the assignments repeat that. Only the products
	 * list becomes a new ArrayList. Its Product elements are shared, so editing a product in the
	 * copy also changes it in the original. If cloning fails, the stack trace is printed and null
	 * is returned.
	 */
	@Override
	public Shop clone() {
		Shop shop=null;
		try {
			shop=(Shop) super.clone();
			shop.id=this.id;
			shop.shopManageId=this.shopManageId;
			shop.shopManageAccid=this.shopManageAccid;
			shop.shopManageImg=this.shopManageImg;
			shop.shopManageName=this.shopManageName;
			shop.myMobile=this.myMobile;
			ArrayList<Product> p=(ArrayList<Product>) this.products.clone();
			shop.products=p;
			shop.productSize=this.productSize;
			shop.isCheck=this.isCheck;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return shop;
	}

	/**
	 * Builds an item row wrapping one Product under the given merchant.
	 */
	public Shop(Product t,String shopManageAccid,String shopManageId,String shopManageImg,String shopManageName,String myMobile) {
		super(t);
		this.shopManageAccid=shopManageAccid;
		this.shopManageId=shopManageId;
		this.shopManageImg=shopManageImg;
		this.shopManageName=shopManageName;
		this.myMobile=myMobile;
	}

	/**
	 * A header row never equals another Shop. Two non-header rows are equal when their
	 * shopManageId values match. A Shop also equals any Product with the same shopManageId.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof Shop){
			Shop u=(Shop) o;
			return (isHeader||u.isHeader)?false:shopManageId.equals(u.shopManageId);
		}else if(o instanceof Product){
			Product u=(Product) o;
			return shopManageId.equals(u.shopManageId);
		}
		return super.equals(o);
	}
	
	
}
