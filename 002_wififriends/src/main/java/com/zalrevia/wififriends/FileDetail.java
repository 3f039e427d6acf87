/*
 * Holds a file's path, set at construction, plus hash and size.
 */
package com.zalrevia.wififriends;

public class FileDetail{
	FileDetail(String p){
		path = p;
	}
	public String hash;
	public String path;
	public int size;
}
