package com.zalrevia.wififriends;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The receiving side: listens on the "go_port" extra, accepts one sender and stores the files it
 * sends. They are listed in the "dled" preferences and counted in "fcount" there, then
 * REC_UPDATE and REC_DONE are broadcast.
 */
public class FileRecieveService extends IntentService {

	public FileRecieveService() {
		super("FileRecieveService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!FileTransferService.ACTION_REC_FILES.equals(intent.getAction()))
			return;
		DeviceDetailFragment.recieved = new ArrayList<String>();
		ServerSocket serverSocket = null;
		Socket client = null;
		try {
			serverSocket = new ServerSocket();
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(intent.getIntExtra(FileTransferService.EXTRAS_PORT, DeviceDetailFragment.PORT)));
			DeviceDetailFragment.servSock = serverSocket;
			client = serverSocket.accept();
			InputStream in = client.getInputStream();
			FileTransferService.setInputStream(in, serverSocket);
			DeviceDetailFragment.copyFile(in, null, this);
		} catch (Exception e) {
			Log.e("wifidirectdemo", "receiving failed", e);
		} finally {
			try {
				if (client != null)
					client.close();
				if (serverSocket != null)
					serverSocket.close();
			} catch (IOException e) {
			}
		}

		SharedPreferences sp = getSharedPreferences("dled", Context.MODE_PRIVATE);
		Set<String> dled = new HashSet<String>(sp.getStringSet("dled", new HashSet<String>()));
		dled.addAll(DeviceDetailFragment.recieved);
		sp.edit().putStringSet("dled", dled)
				.putInt("fcount", sp.getInt("fcount", 0) + DeviceDetailFragment.recieved.size()).commit();
		sendBroadcast(new Intent("REC_UPDATE"));
		sendBroadcast(new Intent("REC_DONE"));
	}
}
