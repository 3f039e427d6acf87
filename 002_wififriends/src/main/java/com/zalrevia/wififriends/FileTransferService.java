/*
 * Sends files to a peer over a TCP socket as a stream of fixed 1024-byte blocks, and parses that
 * same block format back into files on the receiving side. onHandleIntent runs on the service's
 * worker thread, opens a socket to the given host and port, and hands each file's stream to
 * classicCopyFile, which writes a header block, data blocks and an end block while updating a
 * progress notification. copyFile is the reader for those blocks. Sockets, streams and contexts
 * sit in static fields shared by these methods and the nested task, so the static copy methods
 * rely on onHandleIntent having set context and c first, and disconnect resets the shared socket
 * state at the end of each handled intent.
 */
package com.zalrevia.wififriends;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

/**
 * A service that process each file transfer request i.e Intent by opening a
 * socket connection with the WiFi Direct Group Owner and writing the file
 */
public class FileTransferService extends IntentService {

	/**
	 * Connect timeout in milliseconds: a peer that does not accept within 60 seconds makes connect
	 * throw and ends that send.
	 */
	private static final int SOCKET_TIMEOUT = 60000;
	public static final String ACTION_SEND_FILE = "com.example.android.wifidirect.SEND_FILE";
	public static final String ACTION_SEND_AL = "com.example.android.wifidirect.SEND_AL";
	public static final String ACTION_REC_FILES = "com.example.android.wifidirect.REC_FILES";
	public static final String ACTION_CONNECT_CLIENT = "com.example.android.wifidirect.CONNECT_CLIENT";
	public static final String EXTRAS_FILE_PATH = "file_url";
	public static final String EXTRAS_ADDRESS = "go_host";
	public static final String EXTRAS_PORT = "go_port";
	public static final String SEND_TAG = "default";
	/**
	 * Set from the application context on each onHandleIntent; the static copy methods build
	 * notifications and open output files through these, so they need a handled intent beforehand.
	 */
	public static Context context, c;
	/**
	 * Shared with FileAsyncTask: onHandleIntent stores its socket output here and setInputStream
	 * supplies istream, and streamsOpen starts the task only once both are non-null; disconnect
	 * and onPostExecute null them again.
	 */
	public static OutputStream ostream = null;
	public static InputStream istream = null;
	public static ServerSocket serverSocket = null;
	public static Socket socket = null;
	public static boolean owner;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	public static ContentResolver conRes;
	public static boolean fileasyncrunning;
	/**
	 * Every notification here is posted under this id, so progress updates and the final summary
	 * replace one another instead of stacking.
	 */
	public static int notiNum = 0;
	public static Batch bInc;
	public static ArrayList<String> recieved;


	public FileTransferService(String name) {
		super(name);
	}

	/**
	 * Resets the static running flag whenever the system creates a new service instance.
	 */
	public FileTransferService() {
		super("FileTransferService");
		fileasyncrunning = false;
	}
	
	/**
	 * Stores the receiving side's stream and listening socket in the shared fields; disconnect
	 * closes that server socket later.
	 */
	public static void setInputStream(InputStream stream,ServerSocket serverSocket){
		FileTransferService.istream = stream;
		FileTransferService.serverSocket = serverSocket;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker("UA-00000000-0");

		context = getApplicationContext();
		ContentResolver cr = context.getContentResolver();
		c = context;
		// send each file path or uri in the queue
		if (intent.getAction().equals(ACTION_SEND_AL)) {
			ArrayList<String> al = intent.getExtras().getStringArrayList(
					"queue");
			String host = intent.getExtras().getString(EXTRAS_ADDRESS);
			String shareType = intent.getExtras().getString(SEND_TAG);
			boolean owner = intent.getExtras().getBoolean("OWNER");

			Socket socket = new Socket();
			try {
				socket.setTcpNoDelay(true);
				socket.setReuseAddress(true);
			} catch (SocketException e) {
			}

			int port = intent.getExtras().getInt(EXTRAS_PORT);
			try {
				socket.bind(null);
				socket.connect((new InetSocketAddress(host, port)),
						SOCKET_TIMEOUT);
				// Reads on this socket time out after 10 seconds; this is set only for the list
				// send.
				socket.setSoTimeout(10000);
				OutputStream stream = socket.getOutputStream();
				ostream = stream;
				conRes = cr;
				InputStream is;
				File f;
				long length = 0;
				// Counts files actually sent: raised before each copy and lowered again by the -1
				// a failed copy returns. With three files where the second has no stream, i goes
				// 1, then 2 back to 1, then 2, ending as "2 of 3 Files sent".
				int i = 0;
				for (String s : al) {
					boolean badUri = false;
					i++;
					// Each entry is first tried as a plain file path; if opening it throws, it is
					// reparsed as a content URI and its length taken from available(), which may
					// be less than the full size. An exception from that fallback ends the whole
					// batch in the outer catch.
					try{
						f = new File(s);
						is = cr.openInputStream(Uri.fromFile(f));
						length = f.length();
					}catch(Exception e){
					Uri u = Uri.parse(s);
					is = cr.openInputStream(u);
					length = is == null ? 0 : is.available();
					if(is == null){
						badUri = true;
					}
					}
					if(socket.isClosed()){
						break;
					}
					// The name sent is the text after the last '/', or the whole string when there
					// is none, since lastIndexOf gives -1; i goes in as the 1-based file number
					// for the progress title.
					int returned = classicCopyFile(is, stream, s.substring(s.lastIndexOf("/") + 1),length,i,al.size());
					if (is != null)
						is.close();
					i += returned;
					// Only complete sends from a readable source are added to the "total" counter
					// in the "sent" preferences and reported as an event with the size in KB.
					if(returned == 0 && !badUri){
							mGaTracker.sendEvent("Sent", "a", "file", length / 1024);
							SharedPreferences sp = getSharedPreferences("sent",
									Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							int total = sp.getInt("total", 0);
							editor.putInt("total", ++total);
							editor.commit();						}
				}
				Intent myIntent = new Intent(context, WiFiDirectActivity.class);
				PendingIntent pIntent = PendingIntent.getActivity(context, 0,
						myIntent, 0);
				NotificationCompat.Builder noti = new NotificationCompat.Builder(
						context).setContentTitle(i+" of "+al.size()+" Files sent")
						.setContentText("").setSmallIcon(R.drawable.wififriends)
						.setContentIntent(pIntent);
				NotificationManager notificationManager = (NotificationManager) c
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(notiNum, noti.build());
				// close the stream of the socket

				stream.close();
				final CharSequence text = "Files finished sending";
				final int duration = Toast.LENGTH_SHORT;

				// shown from the main thread: this worker's looper ends with the service
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(context, text, duration).show();
					}
				});
			} catch (Exception e) {
				Log.e("wifidirectdemo", e.getMessage());
			} finally {
				// The local socket is closed only if connect succeeded; the disconnect call below
				// handles the shared static sockets, not this one.
				if (socket != null)
					if (socket.isConnected())
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
			}
		} else if (intent.getAction().equals(
				ACTION_SEND_FILE)) {
			// Sends one URI over its own connection; a missing file leaves is null, so
			// classicCopyFile returns -1 without writing anything.
			String fileUri = intent.getExtras().getString(
					EXTRAS_FILE_PATH);

			String host = intent.getExtras().getString(EXTRAS_ADDRESS);
			String shareType = intent.getExtras().getString(SEND_TAG);
			boolean owner = intent.getExtras().getBoolean("OWNER");

			Socket socket = new Socket();
			try {
				socket.setTcpNoDelay(true);
				socket.setReuseAddress(true);
			} catch (SocketException e) {
			}

			int port = intent.getExtras().getInt(EXTRAS_PORT);
			try {
				socket.bind(null);
				socket.connect((new InetSocketAddress(host, port)),
						SOCKET_TIMEOUT);
				OutputStream stream = socket.getOutputStream();
				ostream = stream;
				conRes = cr;
				InputStream is = null;
				try {
					is = cr.openInputStream(Uri.parse(fileUri));
				} catch (FileNotFoundException e) {

				}
				classicCopyFile(is, stream, fileUri.substring(fileUri.lastIndexOf("/") + 1),is == null ? 0 : is.available(),1,1);
				if (is != null)
					is.close();
			} catch (IOException e) {

			} finally {
				if (socket != null)
					if (socket.isConnected())
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
			}
		}
		 // Runs after either action, closing the shared sockets and clearing both shared streams.
		 disconnect();
	}

	/**
	 * Returns -1 for a null source or a write failure and 0 otherwise; any other exception, such
	 * as a header too long for one block, also disconnects but still returns 0. size is used only
	 * in the header and for the progress percentage.
	 */
	public static int classicCopyFile(InputStream inputStream, OutputStream out,String fname,long size, int count, int fcount) {
		if (inputStream == null) {
			return -1;
		}
		// write the inputStream to out as framed 1024-byte blocks
		byte[] buffer = new byte[1024];
		byte[] buffer2 = new byte[1024];
		int read;
		long written = 0;
		long readSinceUpdate = 0;
		// A progress update is posted each time more than 100000 bytes have been read since the
		// last one.
		long toUpdate = 100000;
		String head = "WFF,1:";
		String headEnd = "WFF,2:";
		String headInfo = "WFF,0:";

		Intent myIntent = new Intent(context, WiFiDirectActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(context, 0,
				myIntent, 0);
		NotificationCompat.Builder noti = new NotificationCompat.Builder(context)
				.setContentTitle("Sending files")
				.setContentText("").setSmallIcon(R.drawable.wififriends)
				.setContentIntent(pIntent);
		NotificationManager notificationManager = (NotificationManager) c
				.getSystemService(Context.NOTIFICATION_SERVICE);
		System.arraycopy(head.getBytes(), 0, buffer, 0, head.length());
		try {
			//sending header info with filename, file size and file count
			String header = new String(headInfo);
			// For fname "a.jpg", size 2048 and fcount 3 the block begins "WFF,0:5:a.jpg:2048:3:"
			// followed by zero bytes up to 1024.
			header = header.concat(Integer.toString(fname.length()));
			header = header.concat(":" + fname + ":");
			header = header.concat(Long.toString(size) + ":");
			header = header.concat(Integer.toString(fcount) + ":");
			System.arraycopy(header.getBytes(), 0, buffer, 0, header.getBytes().length);
			out.write(buffer, 0, 1024);		
			// Reading at most 1000 bytes leaves room for the prefix: the longest, "WFF,1:1000:",
			// is 11 bytes, so data ends by byte 1011 and the rest of the block keeps whatever
			// buffer2 held before.
			while ((read = inputStream.read(buffer, 0, 1000)) != -1) {
				written += read;
				readSinceUpdate += read;
				head = "WFF,1:";
				head = head.concat(Integer.toString(read));
				head = head.concat(":");
				System.arraycopy(head.getBytes(), 0, buffer2, 0,
						head.getBytes().length);
				System.arraycopy(buffer, 0, buffer2, head.getBytes().length,
						read);
				out.write(buffer2, 0, 1024);
				if (readSinceUpdate > toUpdate) {
					readSinceUpdate = 0;
					// Percent of the declared size, e.g. 250000 of 500000 bytes gives 50; with a
					// size of 0 the division gives infinity, which intValue turns into
					// Integer.MAX_VALUE.
					int percent = new Double((double)written/(double)size*100).intValue();
					// count - 1 files are done while file number count is still being sent.
					noti.setContentTitle((count - 1)+ " of "
							+ fcount + " files sent").setContentText("Sending file "+fname)
							.setProgress(100, percent, false);

					notificationManager.notify(notiNum, noti.build());
				}
			}
			// The end block holds only "WFF,2:" and zeros; the reader treats it as closing the
			// current file.
			byte[] bufferEnd = new byte[1024];
			System.arraycopy(headEnd.getBytes(), 0, bufferEnd, 0,
					headEnd.getBytes().length);
			out.write(bufferEnd, 0, 1024);
		} catch (IOException e) {
			disconnect();
			return -1;
		} catch (Exception e) {
			disconnect();
		}
		
		return 0;
	}


	/**
	 * Starts the exchange task only when both sides of the shared connection are known; an earlier
	 * call does nothing.
	 */
	public static void streamsOpen() {
		if (istream != null && ostream != null) {
			fileasyncrunning = true;
			new FileAsyncTask().execute();
		}
	}

	/**
	 * Closes the shared sockets and replaces them with new unconnected instances, so later null
	 * checks and close calls still have objects to act on; if a close throws, the replacement is
	 * skipped but the streams are still cleared.
	 */
	public static void disconnect() {
		try {
			if (serverSocket != null)
				serverSocket.close();
			if (socket != null)
				socket.close();
			socket = new Socket();
			serverSocket = new ServerSocket();
		} catch (IOException e) {

		}

		istream = null;
		ostream = null;
	}

	/**
	 * Runs on a background thread over the shared streams: as owner it writes a bare "WFF,2:"
	 * marker, otherwise it reads one block and takes its first six characters, and either way it
	 * then closes both streams and the shared sockets.
	 */
	public static class FileAsyncTask extends AsyncTask<Void, Void, String> {

		public FileAsyncTask() {
			super();
		}

		@Override
		protected String doInBackground(Void... params) {
			// the task keeps its own references: a send that ends meanwhile nulls the shared ones
			InputStream istream = FileTransferService.istream;
			OutputStream ostream = FileTransferService.ostream;
			if (istream != null && ostream != null) {

				Batch b = new Batch();
				String tempHead = "WFF,1:";
				Gson gson = new Gson();
				byte[] buffer = new byte[1024];
				if (owner) {

				}
				try {
					if(owner){
						b.list.add(new FileDetail("/storage/emulated/0/com.example.android.wifidirect/wifip2pshared-1358995556308.jpg"));
						b.list.add(new FileDetail("/storage/emulated/0/com.example.android.wifidirect/wifip2pshared-1359351147348.jpg"));
						b.list.add(new FileDetail("/storage/emulated/0/com.example.android.wifidirect/wifip2pshared-1358995556308.jpg"));
						b.tag = "test";
						String inf = gson.toJson(b);
						ostream.write("WFF,2:".getBytes());
					}else{
						istream.read(buffer);
						String header = new String(buffer,0,6);
						
					}
				} catch (IOException e) {
					
						fileasyncrunning = false;
					
				} finally {
					try {
						istream.close();
						ostream.close();
						if (socket != null)
							socket.close();
						if (serverSocket != null)
							serverSocket.close();
					} catch (IOException e) {

					}
				}
				fileasyncrunning = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				FileTransferService.istream = null;
				FileTransferService.ostream = null;
				FileTransferService.fileasyncrunning = false;
				if (socket != null)
					socket.close();
				if (serverSocket != null)
					serverSocket.close();
			} catch (IOException e) {

			}
		}
	}
	
	/**
	 * Writes into the given out until the first non-data block closes it, then into files it
	 * creates itself; returns true at end of stream or after 100 non-data blocks, false on an I/O
	 * error or a non-numeric length field.
	 */
	public static boolean copyFile(InputStream inputStream, OutputStream out, Context context) {
		
		byte[] buffer = new byte[1024];
		String head = "WFF,1:";
		int bufferLen = 0;
		// Counts non-data blocks, i.e. file starts and ends; it is checked before each block is
		// handled, so the block after the hundredth is read but not handled.
		int i = 0;
		Debug.MemoryInfo mi = new Debug.MemoryInfo();
		Debug.getMemoryInfo(mi);
		Log.d("wifidirectdemo","about to try");
		try {
			// blocks: WFF,0 starts a new file, WFF,1 carries data, any other block closes the current file
			while ((bufferLen = inputStream.read(buffer)) != -1) {
				// a socket may deliver a block in pieces: read on until the whole block is in
				for (int n; bufferLen < buffer.length && (n = inputStream.read(buffer, bufferLen, buffer.length - bufferLen)) != -1; bufferLen += n);
				String readHeader = new String(buffer);
				int last = 0;
				if (i == 100) {
					break;
				}
				// Example: "WFF,1:1000:" gives last = 10 and amount 1000, so bytes 11 to 1010 are
				// written; the checks reject any length that would run past the block.
				if (readHeader.charAt(4) == '1') {
					last = readHeader.indexOf(":", 6);
					if (last < 0) {
						throw new IOException("Malformed block header");
					}
					int amount = ((Integer.valueOf(readHeader.substring(6,
							last))).intValue());
					if (amount < 0 || last + 1 > buffer.length
							|| amount > buffer.length - (last + 1)) {
						throw new IOException("Invalid block length");
					}
					out.write(buffer, last + 1, amount);
				} else {

					// Ends the file being written; a header right after an end block closes the
					// same stream a second time.
					if (out != null) {
						out.close();
					}

					i++;

					if (readHeader.charAt(4) == '0') {
						last = readHeader.indexOf(":", 6);
						if (last < 0) {
							throw new IOException("Malformed block header");
						}
						int strLen = ((Integer.valueOf(readHeader.substring(6, last))).intValue());
						if (strLen < 0 || strLen > readHeader.length() - (last + 1)) {
							throw new IOException("Invalid file name length");
						}
						// keep only the last path segment of the received name
						String filename = new File(readHeader.substring(last + 1,
								last + strLen + 1)).getName();
						// Received files go under the external storage root in a folder named
						// after the package; an existing file of that name is not recreated and is
						// opened for writing again.
						File f = new File(Environment.getExternalStorageDirectory()+ "/"+ context.getPackageName()+ "/"+ filename);
						File dirs = new File(f.getParent());
						if (!dirs.exists())
							dirs.mkdirs();
						f.createNewFile();
						out = c.getContentResolver().openOutputStream(Uri.fromFile(f));
					}
				}
			}
			out.close();
			inputStream.close();
			return true;
		} catch (IOException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		} finally {
			try {
				if (out != null)
					out.close();
				inputStream.close();
			} catch (IOException e) {
			}
		}

	}
}
