/*
 * Static helpers for two jobs: a rating prompt controlled by counters in the "dled" shared
 * preferences, and finding an IPv4 address on a Wi-Fi Direct interface. The address comes either
 * from the kernel ARP table or from the device's own network interfaces. RateMe stores the
 * preference editor in a static field before building its dialog, and the button listeners later
 * commit through that same editor. getLocalIPAddress relies on getDottedDecimalIP to format the
 * raw address bytes.
 */
package com.zalrevia.wififriends;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class Utils {
	public static SharedPreferences.Editor editor; 
	private static GoogleAnalytics mGaInstance;
	private static Tracker mGaTracker;
	/**
	 * Does nothing until "fcount" reaches 4 while "show" is still true. Each qualifying call with
	 * "later" above zero only decrements it and returns. For example, after Later stores 5, the
	 * next five qualifying calls count 5 down to 0, and the sixth shows the dialog.
	 */
	public static void RateMe(final Context c){
		SharedPreferences settings = c.getSharedPreferences("dled", Context.MODE_PRIVATE);
		int count = settings.getInt("fcount", 0);
		if(count>=4&&settings.getBoolean("show", true)){
			 Utils.editor= settings.edit();
		  	 int later = settings.getInt("later",0);
			 if(later>0){
				 Utils.editor.putInt("later", (later-1));
				 Utils.editor.commit();
			 }else{
					 // The tracker is fetched only on the dialog path, and every button listener
					 // reports its choice through mGaTracker.
					 mGaInstance = GoogleAnalytics.getInstance(c);
					 mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
					 AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);
					 alertDialog.setTitle("Preview?");
					 alertDialog.setMessage("This is the part where I asked nicely for you to please rate this free app. But when I did that 75% of you said never, and of the 25% that said yes none actually left any reviews. So go ahead, break my heart. How long has it been since you called your mother? She misses you.").setCancelable(false)
					 .setPositiveButton(R.string.rate_pos, new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int id) {
							 // Once "show" is false, the check at the top of RateMe always fails,
							 // so the prompt never appears again.
							 Utils.editor.putBoolean("show", false);
							 Utils.editor.commit();
							 mGaTracker.sendEvent("rate", "rate", "yes", Long.parseLong("1"));
							 Uri uri = Uri.parse("market://details?id=" + c.getPackageName());
							 Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
							 try{
								 // Any exception from startActivity, such as no app handling the
								 // market URI, is dropped so the click cannot crash the caller.
								 c.startActivity(rateAppIntent);
							 }catch (Exception e){
							 }

						 }
					 })
					 .setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int id) {
							 Utils.editor.putBoolean("show",false);
							 Utils.editor.commit();
							 mGaTracker.sendEvent("rate", "rate", "never", Long.parseLong("1"));	
							 dialog.cancel();
						 }
					 })
					 .setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 // Later keeps "show" true and only restarts the countdown that RateMe
							 // decrements.
							 Utils.editor.putInt("later", 5);
							 mGaTracker.sendEvent("rate", "rate", "later", Long.parseLong("1"));
							 Utils.editor.commit();
							 dialog.cancel();
						 }
					 });
					 Utils.editor.commit();
					 alertDialog.create();
					 alertDialog.show();
				
			 }
			 
		}
	}
	private final static String p2pInt = "p2p-p2p0";
	/**
	 * This will read the ip-mac adress table entries, looking for a p2p interface entry
	 * 
	 * @param MAC
	 * @return ip address of the first p2p interface entry, or null
	 */
	public static String getIPFromMac(String MAC,StringBuilder names,Context c) {
		BufferedReader br = null;
		try {
		    br = new BufferedReader(new FileReader("/proc/net/arp"));
		    String line;
		    while ((line = br.readLine()) != null) {
		        String[] splitted = line.split(" +");
		        if (splitted != null && splitted.length >= 4) {
		        	String device = splitted[5];
		        	names.append(" ").append(device);
		        	// Because of the leading and trailing .*, each pattern works as a substring
		        	// test on the device name.
		        	if (device.matches(".*p2p-p2p0.*") || device.matches(".*p2p-wlan.*"))
		        	{
		        		String mac = splitted[3];
		        		String ip = splitted[0];
		        		return ip;
		        	}
		        
		        }
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
		    // This runs on both the early return and the exception path, so the reader is closed
		    // either way.
		    try {
		        if (br != null) {
		            br.close();
		        }
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}
		  BugSenseHandler.sendEvent(names.toString());
		return null;
		}


	/**
	 * Walks every interface and returns the first IPv4 address on one whose name contains p2p-p2p0
	 * or p2p-wlan, skipping IPv6 addresses. Returns null if nothing matches or if either caught
	 * exception is thrown.
	 */
	public static String getLocalIPAddress() {
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                String iface = intf.getName();
	                if(iface.matches(".*p2p-p2p0.*") || iface.matches(".*p2p-wlan.*")){
	                	if (inetAddress instanceof Inet4Address) {
	                		return getDottedDecimalIP(inetAddress.getAddress());  
	                	}
	                }
	            }
	        }
	    } catch (SocketException ex) {
	        Log.e("AndroidNetworkAddressFactory", "getLocalIPAddress()", ex);
	    } catch (NullPointerException ex) {
	        Log.e("AndroidNetworkAddressFactory", "getLocalIPAddress()", ex);
	    }
	    return null;
	}

	/**
	 * Convert a IPv4 address from an array of bytes to the dotted decimal
	 * format.
	 */
	private static String getDottedDecimalIP(byte[] ipAddr) {
		String ipAddrStr = "";
		for (int i = 0; i < ipAddr.length; i++) {
			if (i > 0) {
				ipAddrStr += ".";
			}
			ipAddrStr += ipAddr[i] & 0xFF;
		}
		return ipAddrStr;
	}
}
