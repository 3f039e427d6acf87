/*
 * Pairs a tag with a list of FileDetail entries; a copy gets its own list holding the same
 * entries.
 */
package com.zalrevia.wififriends;

import java.util.ArrayList;
import java.util.List;

public class Batch{
	public Batch(){
		list = new ArrayList<FileDetail>();
		
	}
	public Batch(Batch a){
		tag = a.tag;
		list = new ArrayList<FileDetail>(a.list);
	}
	public List<FileDetail> list;
	public String tag;
}
