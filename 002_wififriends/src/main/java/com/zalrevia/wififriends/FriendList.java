/*
 * Shows the names stored in the "friend_list" preferences in a multiple-choice list. onCreate
 * reads every entry, keeps only the values and hands a copy of them to the adapter. Tapping a row
 * shows a dialog with its text, but only after editFriend has installed the click listener.
 */
package com.zalrevia.wififriends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FriendList extends Activity {
	public static final String PREFS_NAME = "friend_list";
	public ListView myList;
	public ArrayAdapter<String> adapter;
	public Map<String,String> friendNames;
	public Collection<String> names = new ArrayList<String>();
	public String checked,unchecked;
	private HashMap<Integer, CheckedTextView> mCheckedList = new HashMap<Integer, CheckedTextView>();
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_list);
		
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Every stored value must be a String: getAll can return mixed types, and the unchecked
		// cast fails only when a non-string value is added to names. Rows follow the map's
		// iteration order, and duplicate names each get a row.
		friendNames = (Map<String, String>) settings.getAll();

		Iterator<String> it = friendNames.keySet().iterator();
		while (it.hasNext()) {
			String address = it.next();
			names.add(friendNames.get(address));
		}

		myList = (ListView) findViewById(R.id.mainlist);
		ArrayList<String> devicelist = new ArrayList<String>();
		devicelist.addAll(names);
		adapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_multiple_choice,devicelist);
		myList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		myList.setAdapter(adapter);

	}
	/**
	 * Each call replaces the list's click listener with one that shows the tapped row's text in a
	 * dialog with a single Ok button.
	 */
	public void editFriend(View view){
		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			

				@Override
				public void onItemClick(AdapterView<?> a, View v,int position, long id) {

				AlertDialog.Builder adb=new AlertDialog.Builder(FriendList.this);
				adb.setTitle("Static List View");
				adb.setMessage("Selected Item is = "+myList.getItemAtPosition(position));
				adb.setPositiveButton("Ok", null);
				adb.show();
				}
		});
	}
	

}
