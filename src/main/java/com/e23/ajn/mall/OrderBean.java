/*
 * Holds one order row as Gson parses it from the order-list JSON; the fields are read only through
 * getters and fill the rows of MyOrderActivity's list.
 */
package com.e23.ajn.mall;

public class OrderBean {
	String add_time; // 加入时间
	String order_sn; // 订单单号
	String status; // 状态
	String goods_image;  // 商品图片
	String goods_name;   // 商品名字
	
	public String getOrder_sn() {
		return order_sn;
	}
	public String getAdd_time() {
		return add_time;
	}
	public String getStatus() {
		return status;
	}
	public String getGoods_name() {
		return goods_name;
	}
	public String getGoods_image() {
		return goods_image;
	}
	
}
