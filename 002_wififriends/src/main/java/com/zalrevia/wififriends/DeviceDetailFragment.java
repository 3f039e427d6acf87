/*
 * Shows one Wi-Fi Direct peer, connects to it, and starts the services that send and receive
 * files. showDetails stores the chosen device, the connect button asks the hosting activity to
 * connect, and onConnectionInfoAvailable then launches ServerAsyncTask, which starts
 * FileRecieveService. Sending goes through FileTransferService, and each sender picks the peer's
 * host by checking whether this device holds the group owner address. Static fields carry state
 * between the fragment, the static startAL entry point and the receive task, so onCreateView must
 * run before startAL can start anything. copyFile decodes the block stream that a receiver reads.
 */
package com.zalrevia.wififriends;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;

/**
 * A fragment that manages a particular peer and allows interaction with device
 * i.e. setting up network connection and transferring data.
 */
public class DeviceDetailFragment extends Fragment implements WifiP2pManager.ConnectionInfoListener,
		WifiP2pManager.GroupInfoListener{

	
	protected static final int CHOOSE_FILE_RESULT_CODE = 20;
	private View mContentView = null;
	/**
	 * Peer last passed to showDetails; the connect button, clientConnect and onActivityResult read
	 * its address, so showDetails must run first.
	 */
	public static WifiP2pDevice device;
	private WifiP2pInfo info;
	ProgressDialog progressDialog = null;
	/**
	 * Absolute paths of files created by copyFile.
	 */
	public static ArrayList<String> recieved;
	public static int PORT = 8988;
	public static final String IP_SERVER = "192.168.49.1";
	public static ServerSocket servSock;
	private boolean owner = false;
	/**
	 * Set in onCreateView; startAL has no fragment instance and uses this for address lookup and
	 * for starting the service.
	 */
	public static Context context;
	/**
	 * Last transfer intent started, kept so the disconnect button can stop that service.
	 */
	public static Intent servIntent;
	
	/**
	 * Keeps repeated connection callbacks from starting a second receive task; the disconnect
	 * button clears it so the next connection starts one again.
	 */
	private static boolean server_running = false;
	
	public Activity act;
	public String name;

	private BroadcastReceiver myReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each "REC_DONE" broadcast starts a fresh ServerAsyncTask, which asks for the receive
			// service again for the next batch.
			if(intent.getAction().equals("REC_DONE"))
				new ServerAsyncTask(getActivity(),mContentView.findViewById(R.id.status_text)).execute();
		}
		
	};

	/**
	 * Peer that startAL sends to; while null, startAL does nothing.
	 */
	public static WifiP2pDevice conDevice;
	
	public static Intent i;
	
	/**
	 * Looks up the peer's IP from its adjusted MAC and starts FileTransferService with the connect
	 * action; if no IP is found it asks the activity to disconnect instead.
	 */
	public void clientConnect(){
		 String localIP = Utils.getLocalIPAddress();
         String client_mac_fixed;
         // adjust the MAC address before looking it up
         client_mac_fixed = new String(device.deviceAddress).replace("99", "19");
         
         StringBuilder names = new StringBuilder();
		
		 try {
				// Short pause before the address lookup; an interrupt only ends the wait early.
				Thread.sleep(200);
		} catch (InterruptedException e1) {
		}
		
		 String clientIP =Utils.getIPFromMac(client_mac_fixed,names,getActivity()); 
		 if(clientIP==null){
			 ((DeviceListFragment.DeviceActionListener)getActivity()).disconnect();
		 }
		 else{
			Intent serviceIntent = new Intent(getActivity(),FileTransferService.class);
			serviceIntent.setAction("com.example.android.wifidirect.CONNECT_CLIENT");
			serviceIntent.putExtra("default", "default");
			// Holding the group owner address means this device is the owner, so the peer's
			// looked-up IP is the target; otherwise the owner address itself is the target.
			if (localIP.equals(IP_SERVER)) {
				serviceIntent.putExtra("go_host", clientIP);
				serviceIntent.putExtra("OWNER",true);
				owner = true;	
			} else {
				serviceIntent.putExtra("go_host", IP_SERVER);
				serviceIntent.putExtra("OWNER",false);
				owner = false;
			}
			serviceIntent.putExtra("go_port", PORT);
			servIntent = serviceIntent;
			getActivity().startService(serviceIntent);

		 }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the file picker result by sending the chosen URI through FileTransferService,
		// picking the host as clientConnect does; data must not be null.
		String localIP = Utils.getLocalIPAddress();
		String client_mac_fixed = new String(device.deviceAddress).replace("99", "19");
		StringBuilder names = new StringBuilder();
		String clientIP = Utils.getIPFromMac(client_mac_fixed,names,getActivity());
		Uri uri = data.getData();
		TextView statusText = (TextView) mContentView.findViewById(R.id.status_text);
		statusText.setText("Sending: " + uri);
		Intent serviceIntent = new Intent(getActivity(),FileTransferService.class);
		serviceIntent.setAction("com.example.android.wifidirect.SEND_FILE");
		serviceIntent.putExtra("file_url", uri.toString());
		serviceIntent.putExtra("default", "default");
		if (localIP.equals(IP_SERVER)) {
			serviceIntent.putExtra("go_host", clientIP);
			serviceIntent.putExtra("OWNER",true);
		} else {
			serviceIntent.putExtra("go_host", IP_SERVER);
			serviceIntent.putExtra("OWNER",false);
		}
		serviceIntent.putExtra("go_port", PORT);
		getActivity().startService(serviceIntent);
	}

	/**
	 * Static entry point used by Confirmation to send a whole list of paths in one SEND_AL
	 * request; needs conDevice and a local IP, otherwise nothing is started.
	 */
	public static void startAL(ArrayList<String> al){
		if(conDevice!=null){
			String localIP = Utils.getLocalIPAddress();
			if(localIP!=null){
				String client_mac_fixed = new String(conDevice.deviceAddress).replace("99", "19");
				StringBuilder names = new StringBuilder();
				String clientIP = Utils.getIPFromMac(client_mac_fixed,names,context);
				// A failed lookup is reported with the names gathered by getIPFromMac, and the
				// send request is still started afterward.
				if(clientIP==null){
					try{
						BugSenseHandler.initAndStartSession(context,"YOUR_BUGSENSE_API_KEY");
						BugSenseHandler.sendException(new Exception(names.toString()));
					}catch(Exception e){}
				}
				Intent serviceIntent = new Intent(context,FileTransferService.class);
				serviceIntent.setAction("com.example.android.wifidirect.SEND_AL");
				serviceIntent.putExtra("queue", al);
				serviceIntent.putExtra("default", "default");
				if (localIP.equals(IP_SERVER)) {
					serviceIntent.putExtra("go_host", clientIP);
					serviceIntent.putExtra("OWNER",true);
				} else {
					serviceIntent.putExtra("go_host", IP_SERVER);
					serviceIntent.putExtra("OWNER",false);
				}
				serviceIntent.putExtra("go_port", PORT);
				servIntent = serviceIntent;
				context.startService(serviceIntent);
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		context = getActivity();
		mContentView = inflater.inflate(R.layout.device_detail, null);
		mContentView.findViewById(R.id.btn_connect).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Stops any running transfer service before a new connection attempt.
						Intent serviceIntent = new Intent(getActivity(),FileTransferService.class);
							
						
						 getActivity().stopService(serviceIntent);
					

						 WifiP2pConfig config = new WifiP2pConfig();
						 config.deviceAddress = device.deviceAddress;
						 // Push-button WPS setup.
						 config.wps.setup = WpsInfo.PBC;
						 // Only one connecting dialog shows at a time; onConnectionInfoAvailable
						 // dismisses it once the connection is up.
						 if (progressDialog != null && progressDialog.isShowing()) {
							 progressDialog.dismiss();
						 }
						 progressDialog = new ProgressDialog( getActivity());
						 progressDialog.setCancelable(false);
						 progressDialog.setTitle("Connecting...");
						 progressDialog.setMessage("Connecting to :" + device.deviceName);
						 progressDialog.setIndeterminate(true);
						 // The cancel button has no listener, so pressing it only closes the
						 // dialog.
						 progressDialog.setButton("Cancel",(DialogInterface.OnClickListener)null);
						 progressDialog.show();

						((DeviceListFragment.DeviceActionListener) getActivity()).connect(config);
						View view = mContentView.findViewById(R.id.btn_add_to_friend_list);
						
					}
				});

		mContentView.findViewById(R.id.btn_disconnect).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((DeviceListFragment.DeviceActionListener) getActivity()).disconnect();
						// Empties the shared peer list in DeviceListFragment and refreshes its
						// view.
						DeviceListFragment.peers.clear();
						DeviceListFragment.adapter.notifyDataSetChanged();
						DeviceDetailFragment.server_running=false;
						if(servIntent!=null)
							getActivity().stopService(servIntent);
					}
				});

		// Paired with the unregister in onDestroyView, so each created view registers once.
		getActivity().registerReceiver(myReceiver, new IntentFilter("REC_DONE"));
		return mContentView;
	}	

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(myReceiver);
	}

	@Override
	public void onGroupInfoAvailable(WifiP2pGroup group) {
	}
	
	
	
	/**
	 * Dismisses the connecting dialog, shows owner status and owner address, starts the receive
	 * side once, and hides the connect button.
	 */
	@Override
	public void onConnectionInfoAvailable(final WifiP2pInfo info) {
		
		if (progressDialog != null && progressDialog.isShowing()) {
	        progressDialog.dismiss();
	    }
		this.info = info;
		// View updates are best effort: any failure here, such as a null view or owner address, is
		// swallowed so the receive task still starts.
		try{
			  getView().setVisibility(View.VISIBLE);
		      TextView view = (TextView) mContentView.findViewById(R.id.group_owner);
		      view.setText(getResources().getString(R.string.group_owner_text)
		                        + ((info.isGroupOwner == true) ? getResources().getString(R.string.yes)
		                                : getResources().getString(R.string.no)));
		      view = (TextView) mContentView.findViewById(R.id.device_info);
		      view.setText("Group Owner IP - " + info.groupOwnerAddress.getHostAddress());
		}
		catch(Exception e){}
		
			if(!server_running){
		 		new ServerAsyncTask(getActivity(),mContentView.findViewById(R.id.status_text)).execute();
		 		server_running=true;
			}
			
		mContentView.findViewById(R.id.btn_connect).setVisibility(View.GONE);
	}

	/**
	 * Records the peer statically for later connect and send calls, then shows its address and
	 * description.
	 */
	public void showDetails(WifiP2pDevice device) {
		DeviceDetailFragment.device = device;
		this.getView().setVisibility(View.VISIBLE);
		TextView view = (TextView) mContentView.findViewById(R.id.device_address);
		view.setText(device.deviceAddress);
		view = (TextView) mContentView.findViewById(R.id.device_info);
		view.setText(device.toString());

	}

	/**
	 * Returns to the empty state: connect button visible, all texts cleared, fragment hidden.
	 */
	public void resetViews() {
		mContentView.findViewById(R.id.btn_connect).setVisibility(View.VISIBLE);
		TextView view = (TextView) mContentView.findViewById(R.id.device_address);
		view.setText(R.string.empty);
		view = (TextView) mContentView.findViewById(R.id.device_info);
		view.setText(R.string.empty);
		view = (TextView) mContentView.findViewById(R.id.group_owner);
		view.setText(R.string.empty);
		view = (TextView) mContentView.findViewById(R.id.status_text);
		view.setText(R.string.empty);
		this.getView().setVisibility(View.GONE);
	}

	/**
	 * Starts the file receive service in the background.
	 */
	public static class ServerAsyncTask extends
			AsyncTask<Void, Void, String> {
		
        private final Context context; 
        private final TextView statusText;
        
        
        
        public ServerAsyncTask(Context context,View statusText) {
            this.context = context;
            this.statusText = (TextView) statusText;
            // Each new task replaces the shared received list, so paths from earlier sessions are
            // dropped.
            recieved = new ArrayList<String>();
        }

        
        @Override
        protected String doInBackground(Void... params) {
        	        	
            try {     
	            // Only asks for FileRecieveService with the port; receiving happens in that
	            // service, so this returns right away with null.
	            Intent i = new Intent(context,FileRecieveService.class);
	            i.setAction("com.example.android.wifidirect.REC_FILES");
	            i.putExtra("go_port", PORT);
	            context.startService(i);
            } catch (Exception e) {
                Log.e("wifidirectdemo", e.getMessage());
            }

        	return null;	
        }

		@Override
		protected void onPostExecute(String result) {
			// Runs once the service start has been requested, not when files have arrived.
			statusText.setText("Files copied ");
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://"+result),"image/*");
			Log.d("wifidirectdemo","opening stream from detail fragment");
		}

		@Override
		protected void onPreExecute() {
			statusText.setText("Opening a server socket");
		}
    	
    	
    }

	/**
	 * Reads 1024-byte chunks; the character at index 4 tells whether a chunk
	 * holds file data ('1') or starts a new file with its name ('0').
	 */
	public static boolean copyFile(InputStream inputStream, OutputStream out,Context context) {
		
		// Block size the header layout relies on; each block is read in full before it is parsed.
		byte[] buf = new byte[1024];
		File f= null;
		int len =0;
		// Counts non-data blocks; when it reaches 100, the next block read ends the loop
		// unprocessed.
		int count=0;
		String header = "WFF,1:";
		 Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memoryInfo);
		try {
			// A read of -1 means the stream ended; both streams are then closed and the method
			// returns true.
			while((len=inputStream.read(buf))!=-1){
				// a socket may deliver a block in pieces: read on until the whole block is in
				for (int n; len < buf.length && (n = inputStream.read(buf, len, buf.length - len)) != -1; len += n);
				// Fields are parsed from the block as text: after index 6 comes a decimal length
				// ending at the next colon, and the payload starts right after that colon.
				String h = new String(buf);
				
				 if(count==100)
					 break;
				 // Data block: "WFF,1:5:hello" gives the colon at 7 and length 5, so 5 bytes from
				 // index 8 go to the current file.
				 if( h.charAt(4)=='1'){
					 int i = h.indexOf(":",6);
					 int bytes = Integer.valueOf(h.substring(6,i));
					 out.write(buf, i+1, bytes);
					 Debug.getMemoryInfo(memoryInfo);
					 continue;
				 }
				 // Any other block ends the current file, so its stream is closed before a new one
				 // can open.
				 if(out!=null){
					 out.close();
				 }
				 count++;
				
				// Name block: the length counts the name's characters, so "WFF,0:7:pic.jpg" names
				// pic.jpg, created with any parent folders under the package's folder on external
				// storage.
				if(h.charAt(4)=='0'){
					 int i = h.indexOf(":",6);
					 int bytes = Integer.valueOf(h.substring(6,i));
					 String name = h.substring(i+1,i+1+bytes);
					
					 if(len!=1024){
						 Log.d("wifidirectdemo",new String(buf));
					 }
					 File base = new File(Environment.getExternalStorageDirectory() + "/"+ context.getPackageName());
					 f = new File(Environment.getExternalStorageDirectory() + "/"+ context.getPackageName()+"/"+name);
					 // A name that resolves outside that folder, for example through "../", raises
					 // IOException and the method returns false.
					 if(!f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator))
						 throw new IOException("Invalid file name: " + name);
							 	
					File dirs = new File(f.getParent());
							if (!dirs.exists())
								dirs.mkdirs();
							f.createNewFile();
							// Recorded before any data is written, so the list also holds files
							// whose data never fully arrives.
							recieved.add(f.getAbsolutePath());
							
						
						out = new FileOutputStream(f);
						
				}
				 
				 Debug.getMemoryInfo(memoryInfo);
				         			}
			out.close();
			inputStream.close();
		} catch (IOException e) {
	        // Any I/O failure is logged and reported as false; the finally block still closes both
	        // streams.
	        Log.d("wifidirectdemo", e.toString());
	        return false;
		} finally {
			try {
				if (out != null)
					out.close();
				inputStream.close();
			} catch (IOException e) {
			}
		}
        return true;
		
	}

}
