/*
 * Lists files recorded as downloaded in the "dled" preference set, lets the user pick some, and
 * either sends the picked paths to Confirmation or removes them from the record. populate rebuilds
 * the static item list and adapter from the preferences, and the adapter shares the queue list
 * holding the picked paths. The queue's size decides whether the clear button is enabled. A
 * "REC_UPDATE" broadcast repopulates the list, and the selection survives recreation through the
 * saved state bundle.
 */
package com.zalrevia.wififriends;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Downloads extends ListActivity {

	public List<String> path = null;
	public ArrayList<String> queue;
	/**
	 * Static and rebuilt by every populate call; selection marks live in its Model entries.
	 */
	public static List<Model> item = null;
	public MyAdapter adap;
	ArrayList<String> fileList;
	
	private BroadcastReceiver myReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("REC_UPDATE"))
				populate();
				
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloads);
		queue = new ArrayList<String>();
		populate();
		// Restores selection after recreation: each saved path that still matches an item is
		// marked and queued again; runs after populate so item is filled.
		if(savedInstanceState!=null){
			ArrayList<String> al = savedInstanceState.getStringArrayList("selected");
			if(al!=null){
				for(String s:al){
					for(Model i:item){
						if(s.equals(i.getPath())){
							i.setSelected(true);
							queue.add(s);
						}
					}
				}
			}
		}
		
		 Button clearS = (Button)findViewById(R.id.clearSelected);
		 // Clear is enabled only when something is queued.
		 if(queue.size()>0){
			 clearS.setEnabled(true);
		 }
		 else
			 clearS.setEnabled(false);
		 
		 registerReceiver(myReceiver, new IntentFilter("REC_UPDATE"));
		 adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			AdRequest ar = new AdRequest();
			ar.addTestDevice(AdRequest.TEST_EMULATOR);
			ar.addTestDevice("89CC19993145DC81B421C1E270909763");
			ar.addTestDevice("533CFBFEFC62369AB8C8CD9200666466");
			LinearLayout layout = (LinearLayout) findViewById(R.id.adDownloads);
			layout.addView(adView);
			
			adView.loadAd(ar);
	}

	@Override
	public void onResume(){
		super.onResume();
		 // Paired with the unregister in onPause.
		 registerReceiver(myReceiver, new IntentFilter("REC_UPDATE"));

	}
	
	@Override
	public void onPause(){
		super.onPause();
		unregisterReceiver(myReceiver);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_downloads, menu);
		return true;
	}
	
	@Override
	public void onStart() {
	 super.onStart();
	 EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
	 super.onStop();
	 EasyTracker.getInstance().activityStop(this);
	}
	private AdView adView;
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Saves paths of selected items; onCreate matches them back against the rebuilt list.
		ArrayList<String> selected = new ArrayList<String>();
		for(Model i:item)
			if(i.isSelected())
				selected.add(i.getPath());
		
		outState.putStringArrayList("selected", selected);
	
	}
	public void populate(){
		
		SharedPreferences sp = getSharedPreferences("dled", Context.MODE_PRIVATE);
		Set<String> dled = sp.getStringSet("dled", new HashSet<String>());
		item = new ArrayList<Model>();
		// The set has no fixed order, so the list order can differ between calls.
		for(String s:dled){
			File f = new File(s);
			String name = f.getName();
			item.add(new Model(name,s,false));
		}
		MyAdapter adapter =new MyAdapter(this, item, queue);
		setListAdapter(adapter);
		adap=adapter;
		
		ListView listView = getListView();
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	
	public void clearSelected(View v){
		SharedPreferences sp = getSharedPreferences("dled", Context.MODE_PRIVATE);
		// copy, since the set returned by the preferences must not be modified
		Set<String> dled = new HashSet<String>(sp.getStringSet("dled", new HashSet<String>()));
		SharedPreferences.Editor e = sp.edit();
		// With nothing recorded there is nothing to remove, and the queue is left as it is.
		if(dled.size()==0)
			return;
		
		// Collects matches first so the set is not changed while it is being iterated.
		ArrayList<String> toRemove = new ArrayList<String>();
		for(String d:dled){
			for(String q:queue){
				if(d.equals(q)){
					toRemove.add(d);
				}
			
			}
		}
		for(String a:toRemove){
			dled.remove(a);
		}
		
		e.putStringSet("dled", dled);
		e.commit();
		// Rebuilds the list from the updated set, then empties the queue and disables the clear
		// button through checkboxClicked.
		populate();
		queue.clear();

		checkboxClicked(null);
		
	}
	
	/**
	 * Passes the queued paths to Confirmation, which can hand them to startAL.
	 */
	public void send(View v){
		startActivity(new Intent(this, Confirmation.class).putStringArrayListExtra("queue", queue));
	}

	/**
	 * Also called with null from clearSelected; the view argument is not used.
	 */
	public void checkboxClicked(View v){
		 Button clearS = (Button)findViewById(R.id.clearSelected);
		 if(queue.size()>0){
			 clearS.setEnabled(true);
		 }
		 else
			 clearS.setEnabled(false);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		// Offers a preview of the clicked file, with the MIME type taken from its lowercase
		// extension.
		final File file = new File(item.get(position).getPath());
		 final Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		if (extension!=null)
			extension = extension.toLowerCase();
		String mimetype = MimeTypeMap.getSingleton().
			    getMimeTypeFromExtension(extension);
		intent.setDataAndType(Uri.fromFile(file),mimetype);
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Preview?");
		alertDialog.setMessage(item.get(position).getName());
		alertDialog.setButton("Preview", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		      
			if(intent.getType() == null)
				intent.setDataAndType(intent.getData(), "*/*");
			startActivity(intent);
		   } });
		alertDialog.setIcon(R.drawable.icon);
		alertDialog.show();

	}
}
