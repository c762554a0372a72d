/*
 * Plain data holder for one friend entry: id, name, picture and blood type are set at
 * construction, and a selection flag starts false.
 */
package com.alralix.model;

public class Friend {
	public String user_id = "";	
	public String user_name = "";
	public String user_pic = "";
	public String bloodType = "";
	public boolean isChecked = false;
	public Friend(String id, String name, String pic, String bloodType){
		this.user_id = id;
		this.user_name = name;
		this.user_pic = pic;
		this.bloodType = bloodType;
	}
}
