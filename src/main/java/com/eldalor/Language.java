/*
 * Holds one language's code, display name and its words for yes and no, as read from the stored
 * languages JSON.
 */
package com.eldalor;

public class Language{
	public String code;
	public String name;
	public String yes;
	public String no;
	public Language(String code, String name, String yes, String no){
		this.code = code;
		this.name = name;
		this.yes = yes;
		this.no = no;
	}
	public String toString(){
		return "{ code : " + code + ", name : " + name + ", yes : " + yes + ", no : " + no + " }";
	}
}
