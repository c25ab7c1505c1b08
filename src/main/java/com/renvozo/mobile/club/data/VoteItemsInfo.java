/*
 * Holds one vote option parsed from a JSON object, with setters to change it afterwards.
 */
package com.renvozo.mobile.club.data;

import org.json.JSONObject;

public class VoteItemsInfo {
	private int id; // 投票选项ID
    private String name; // 投票选项名
    private int sort; //排序值
    private int tickets;	//票数
    private boolean isDefined=false;

    
    public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public int getSort() {
		return sort;
	}


	public void setSort(int sort) {
		this.sort = sort;
	}


	public int getTickets() {
		return tickets;
	}


	public void setTickets(int tickets) {
		this.tickets = tickets;
	}


	public boolean isDefined() {
		return isDefined;
	}


	public void setDefined(boolean isDefined) {
		this.isDefined = isDefined;
	}


	public VoteItemsInfo(JSONObject pObject){
    	initData(pObject);
    }
    
    private void initData(JSONObject pObject){
    	// A null pObject throws inside the try, leaving every field at its Java default.
    	try {
    		// Absent id, sort or tickets become -1 and an absent name becomes null, so -1 tickets
    		// marks a missing key rather than zero votes. An absent is_defined reads as false.
    		id = pObject.optInt("id",-1);
    		name = pObject.optString("name",null);
    		sort = pObject.optInt("sort",-1);
    		tickets = pObject.optInt("tickets",-1);
    		isDefined = pObject.optBoolean("is_defined");
    	} catch (Exception e) {
    	
    	}
    }
    
}
