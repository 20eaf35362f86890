/*
 * Holds one news category entry; Gson fills its public string fields by name in parseJsonNewsCate,
 * and only cname also has a setter.
 */
package com.e23.ajn.fragment;

public class News_Cate_Model {
	public String catid;
	public String cname;
	public String model;
	public String qianglou;
	public String select;
	public String ftype;



	public String getFtype() {
		return ftype;
	}
	public String getCname() {
		return cname;
	}
	public void setCname(String cname) {
		this.cname = cname;
	}
	
	public String getCatid() {
		return catid;
	}
	public String getModel() {
		return model;
	}
	public String getQianglou() {
		return qianglou;
	}

	public String getSelect() {
		return select;
	}
}
