package com.zalrevia.wififriends;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private int port;
	private Thread server;

	/** Starts the receive server as DeviceDetailFragment.ServerAsyncTask does, on a free port. */
	private void startServer() throws Exception {
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		final FileRecieveService service = Robolectric.buildService(FileRecieveService.class).create().get();
		final Intent intent = new Intent(FileTransferService.ACTION_REC_FILES).putExtra(FileTransferService.EXTRAS_PORT, port);
		server = new Thread() {
			public void run() {
				service.onHandleIntent(intent);
			}
		};
		DeviceDetailFragment.servSock = null;
		server.start();
		for (int i = 0; i < 100 && DeviceDetailFragment.servSock == null; i++)
			Thread.sleep(20);
	}

	private Intent sendIntent(String action) {
		return new Intent(action).putExtra(FileTransferService.EXTRAS_ADDRESS, "127.0.0.1")
				.putExtra(FileTransferService.EXTRAS_PORT, port);
	}

	private void send(Intent intent) throws Exception {
		Robolectric.buildService(FileTransferService.class).create().get().onHandleIntent(intent);
		server.join(10000);
	}

	private File file(String name, int size) throws IOException {
		File f = new File(app.getCacheDir(), name);
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		Files.write(f.toPath(), data);
		return f;
	}

	private File received(String name) {
		return new File(Environment.getExternalStorageDirectory() + "/" + app.getPackageName() + "/" + name);
	}

	private Set<String> dled() {
		return app.getSharedPreferences("dled", 0).getStringSet("dled", null);
	}

	@Test
	public void sendQueueDeliversFilesByteForByte() throws Exception {
		startServer();
		File big = file("big.bin", 2500), small = file("small.txt", 10);
		send(sendIntent(FileTransferService.ACTION_SEND_AL)
				.putExtra("queue", new ArrayList<String>(Arrays.asList(big.getPath(), small.getPath()))));

		assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(received("big.bin").toPath()));
		assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(received("small.txt").toPath()));
		assertEquals(2, dled().size());
		assertTrue(dled().contains(received("big.bin").getAbsolutePath()));
		assertEquals(2, app.getSharedPreferences("dled", 0).getInt("fcount", 0));
		assertEquals(2, app.getSharedPreferences("sent", 0).getInt("total", 0));
		assertEquals("REC_UPDATE", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertEquals("REC_DONE", shadowOf(app).getBroadcastIntents().get(1).getAction());
		assertEquals("2 of 2 Files sent", shadowOf(shadowOf(app.getSystemService(android.app.NotificationManager.class))
				.getAllNotifications().get(0)).getContentTitle().toString());
	}

	@Test
	public void sendFileDeliversPickedUri() throws Exception {
		startServer();
		File picked = file("picked.jpg", 1500);
		send(sendIntent(FileTransferService.ACTION_SEND_FILE)
				.putExtra(FileTransferService.EXTRAS_FILE_PATH, Uri.fromFile(picked).toString()));

		assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(received("picked.jpg").toPath()));
	}

	@Test
	public void missingFileEndsTheQueue() throws Exception {
		startServer();
		File first = file("first.bin", 100), last = file("last.bin", 100);
		send(sendIntent(FileTransferService.ACTION_SEND_AL).putExtra("queue",
				new ArrayList<String>(Arrays.asList(first.getPath(), "file:///no/such.bin", last.getPath()))));

		assertTrue(received("first.bin").exists());
		assertFalse(received("last.bin").exists());
		assertEquals(1, dled().size());
		assertEquals(1, app.getSharedPreferences("sent", 0).getInt("total", 0));
	}

	private static byte[] block(String head) {
		byte[] block = new byte[1024];
		System.arraycopy(head.getBytes(), 0, block, 0, head.length());
		return block;
	}

	@Test
	public void blockArrivingInPiecesIsReadWhole() throws Exception {
		startServer();
		Socket socket = new Socket("127.0.0.1", port);
		OutputStream out = socket.getOutputStream();
		out.write(block("WFF,0:7:one.txt:3:1:"));
		byte[] data = block("WFF,1:3:abc");
		out.write(data, 0, 10);
		out.flush();
		Thread.sleep(300);
		out.write(data, 10, data.length - 10);
		out.write(block("WFF,2:"));
		out.close();
		server.join(10000);

		assertEquals("abc", new String(Files.readAllBytes(received("one.txt").toPath())));
	}

	@Test
	public void malformedBlockIsDroppedAndServerRestarts() throws Exception {
		startServer();
		Socket socket = new Socket("127.0.0.1", port);
		OutputStream out = socket.getOutputStream();
		out.write(block("WFF,1:abc:"));
		out.close();
		server.join(10000);

		assertTrue(dled().isEmpty());
		assertEquals("REC_DONE", shadowOf(app).getBroadcastIntents().get(1).getAction());
	}
}
