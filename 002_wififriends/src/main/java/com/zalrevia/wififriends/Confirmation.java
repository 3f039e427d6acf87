/*
 * Shows the file paths passed in the "queue" extra and offers two actions on that list: opening
 * QueuedProjects with the same list, or handing it to DeviceDetailFragment.startAL to send.
 */
package com.zalrevia.wififriends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class Confirmation extends Activity {
	ArrayList<String> fileList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirmation);
		ListView list = (ListView) findViewById(R.id.confirmationList);
		fileList = getIntent().getStringArrayListExtra("queue");
		ArrayAdapter<String> fileLister = new ArrayAdapter<String>(this, R.layout.row, R.id.rowtext,
				fileList);
		list.setAdapter(fileLister);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_confirmation, menu);
		return true;
	}
	public void queuedProjects(View view){
		Intent intent =new Intent(this, QueuedProjects.class);
		intent = intent.putStringArrayListExtra("queue", fileList);
		startActivity(intent);
	}
	public void sendFiles(View view){

				// startAL is static and relies on state the device fragment sets; while no
				// connected device is recorded there, this does nothing.
				DeviceDetailFragment.startAL(fileList);
				
					
	}
	
	
}
