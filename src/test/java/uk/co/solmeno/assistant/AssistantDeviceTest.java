/*
 * Exercises the service's handling of the navigation device's commands end to end. Each test plays
 * the device through a Harness client, sending frames and reading replies mostly tagged with the
 * request's command plus 0x8000. Web requests go through a local Python stub started once for the
 * class. Its reported port and a socket factory trusting its certificate are captured then and
 * reapplied before every test, because some tests redirect the proxy or start a second stub. A
 * Hold installed as the default ProxySelector parks the app's next request on its worker thread,
 * so a test can cancel it or inspect state mid-flight.
 */
package uk.co.solmeno.assistant;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The navigation device's commands, answered through the stubs/ web services. HTTPS runs on the
 * JDK's own TLS, which fails with Conscrypt installed before it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AssistantDeviceTest {
	/**
	 * The imperial-units test copies this file and edits it with an exact text replace, so its
	 * units field must read exactly "units": "metric".
	 */
	private static final Path STUB_DATA = Paths.get("stubs/traffic_and_camera_data.json");
	/**
	 * Position for all traffic and camera requests; camera commands send it longitude first,
	 * traffic commands latitude first.
	 */
	private static final double LAT = 51.3811, LON = -2.3590;
	/**
	 * One stub process serves the whole class: it is started before the first test and destroyed
	 * after the last.
	 */
	private static Process stub;
	/**
	 * Port and trust are captured right after the class stub starts, so setUp can undo a test that
	 * changes the proxy port or the default socket factory.
	 */
	private static String stubPort;
	private static SSLSocketFactory stubTrust;
	/**
	 * The default selector is saved when each test instance is made, before any Hold replaces it;
	 * tearDown restores it and Hold.select delegates to it.
	 */
	private final ProxySelector proxies = ProxySelector.getDefault();
	private Harness harness;
	private Harness.Client client;
	/**
	 * Set by the Hold constructor so tearDown can release a request still parked in it.
	 */
	private Hold hold;

	/** Starts the stub server on a free port, points the HTTPS proxy at it and trusts its certificate. */
	private static Process startStub(Path data) throws Exception {
		// The stub's standard output must give its port on the first line and its certificate file
		// path on the second. Each readLine blocks until that line arrives, so the method returns
		// only once both have been printed.
		Process process = new ProcessBuilder("python3", "stubs/traffic_and_camera_server.py", "0", data.toString())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
		// Only the port is set here; the proxy host comes from setUp, which a stub started inside
		// a test relies on.
		System.setProperty("https.proxyPort", output.readLine());
		KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with nulls makes an empty store, so the trust managers built from it accept the
		// stub's certificate and nothing else.
		keys.load(null, null);
		try (InputStream in = new FileInputStream(output.readLine())) {
			keys.setCertificateEntry("stub", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		// The default factory is global to HttpsURLConnection, so a second stub replaces the first
		// one's trust until setUp restores stubTrust.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		return process;
	}

	@BeforeClass
	public static void startStub() throws Exception {
		// Reads back what startStub(Path) set globally, keeping the class stub's values for later
		// tests.
		stub = startStub(STUB_DATA);
		stubPort = System.getProperty("https.proxyPort");
		stubTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	@Before
	public void setUp() throws Exception {
		// Plain HTTP reaches the stub too, which refuses it.
		for (String scheme : asList("http", "https")) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", stubPort);
		}
		// Restores the class stub's trust in case the previous test installed another stub's
		// factory.
		HttpsURLConnection.setDefaultSSLSocketFactory(stubTrust);
		harness = new Harness().bluetoothOn();
		harness.startService();
		// session connects and sends client version 4, so every test starts with an accepted
		// session.
		client = harness.session(Harness.device("00:11:22:33:44:55", "Navi", BOND_BONDED));
	}

	@After
	public void tearDown() throws Exception {
		// A parked request would otherwise wait on released forever, keeping its worker thread
		// alive.
		if (hold != null)
			hold.released.countDown();
		// Restored before closing, so the next test's requests bypass this test's Hold.
		ProxySelector.setDefault(proxies);
		client.close();
	}

	/** Holds the app's next HTTP request in its proxy lookup until released. */
	private class Hold extends ProxySelector {
		/**
		 * arrived opens when a request enters select. released is opened by the test or by
		 * tearDown, and every request entering select while it is closed waits on it.
		 */
		final CountDownLatch arrived = new CountDownLatch(1);
		final CountDownLatch released = new CountDownLatch(1);
		/**
		 * Written by the request's worker thread and read by the test thread, hence volatile.
		 */
		volatile Thread worker;

		Hold() {
			// Because it installs itself here, any request started after new Hold() is parked with
			// no further call needed.
			hold = this;
			ProxySelector.setDefault(this);
		}

		@Override
		public List<Proxy> select(URI uri) {
			worker = Thread.currentThread();
			arrived.countDown();
			try {
				released.await();
			} catch (InterruptedException e) {
				// select cannot throw a checked exception, so an interrupted wait surfaces as an
				// unchecked one.
				throw new IllegalStateException(e);
			}
			// Delegating to the saved default keeps the proxy system properties in force for the
			// released request.
			return proxies.select(uri);
		}

		@Override
		public void connectFailed(URI uri, SocketAddress address, IOException e) {
		}

		Thread request() throws InterruptedException {
			// Fails the test if no request reaches the proxy lookup within 10 seconds; the
			// returned thread is the one a test later joins.
			assertTrue(arrived.await(10, TimeUnit.SECONDS));
			return worker;
		}
	}

	private void send(Object[] frame) throws IOException {
		// The first element must be the Integer command; the rest become the frame's fields, typed
		// as Client.send types them.
		client.send((Integer) frame[0], Arrays.copyOfRange(frame, 1, frame.length));
	}

	private void serverVersionRoundTrip() throws IOException {
		client.send(1);
		// Tests put this round trip after frames that expect no reply; reading 0x8001 here fails
		// if some other reply arrives first.
		assertEquals(4, client.read(0x8001).readInt());
	}

	private AssistantDevice device() {
		// Reflective read of the connection thread's private field; renaming that field breaks
		// every test using this.
		return ReflectionHelpers.getField(client.thread, "mAssistantDevice");
	}

	/** Sends a traffic request near the town; returns its reply after the seqno and status 0. */
	private DataInputStream fetched(int command, int seqno, int radius) throws IOException {
		// Traffic frames carry seqno as an int, then latitude and longitude as doubles, then
		// radius as an int.
		client.send(command, seqno, LAT, LON, radius);
		DataInputStream reply = client.read(0x8000 | command);
		assertEquals(seqno, reply.readInt());
		// Status byte 0 means the fetch succeeded; the caller reads the command-specific
		// remainder.
		assertEquals(0, reply.readByte());
		return reply;
	}

	/** "country/table code qd speed" for each location code of a flow reply. */
	private static List<String> flowEntries(DataInputStream reply) throws IOException {
		List<String> entries = new ArrayList<>();
		// The payload is backed by a byte array, so available() is the exact count of unread bytes
		// and ends the loop at the payload's end.
		while (reply.available() > 0) {
			// Each group starts with a country byte and a table byte, then an int count of
			// entries, each a short code, a byte qd and a float speed.
			String table = reply.readByte() + "/" + reply.readByte();
			// Rounding to one decimal makes float speeds comparable as text: a speed of 7.49
			// becomes 74.9, rounds to 75 and prints 7.5.
			for (int n = reply.readInt(); n > 0; n--)
				entries.add(table + " " + reply.readShort() + " " + reply.readByte() + " "
						+ Math.round(reply.readFloat() * 10) / 10.0);
		}
		return entries;
	}

	private static List<String> flowCodes(JsonObject flow) {
		List<String> codes = new ArrayList<>();
		// Walks the RWS, RW, FIS and FI arrays in document order and collects each FI's TMC.PC; a
		// missing level throws rather than being skipped.
		for (JsonElement rws : flow.getAsJsonArray("RWS"))
			for (JsonElement rw : rws.getAsJsonObject().getAsJsonArray("RW"))
				for (JsonElement fis : rw.getAsJsonObject().getAsJsonArray("FIS"))
					for (JsonElement fi : fis.getAsJsonObject().getAsJsonArray("FI"))
						codes.add(fi.getAsJsonObject().getAsJsonObject("TMC").get("PC").getAsString());
		return codes;
	}

	private static JsonObject json(DataInputStream reply, int length) throws IOException {
		byte[] bytes = new byte[length];
		// readFully throws EOFException if fewer than length bytes remain, so a wrong length
		// prefix fails the test.
		reply.readFully(bytes);
		return JsonParser.parseString(new String(bytes, UTF_8)).getAsJsonObject();
	}

	/** Downloads the user-camera database near (lon, lat) and counts its cameras. */
	private long cameras(double lon, double lat) throws IOException {
		// Camera download fields are longitude and latitude as doubles, then three ints; the reply
		// is a status byte followed by the database file's bytes.
		client.send(10, lon, lat, 0, 0, 1);
		DataInputStream reply = client.read(0x800A);
		assertEquals(0, reply.readByte());
		File file = File.createTempFile("usercam", ".db");
		// createTempFile has already made the file, so the copy needs REPLACE_EXISTING; the copy
		// drains everything after the status byte.
		Files.copy(reply, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
			// The count comes from the blitzermob table of the downloaded database.
			return DatabaseUtils.queryNumEntries(db, "blitzermob");
		}
	}

	@Test
	public void serverVersionIsAnsweredWithFour() throws IOException {
		// The extra int field is ignored: the reply is exactly the 4-byte version and nothing
		// more.
		client.send(1, 99);
		DataInputStream reply = client.read(0x8001);
		assertEquals(4, reply.available());
		assertEquals(4, reply.readInt());
	}

	@Test
	public void clientVersionFourKeepsTheSessionAnyOtherEndsIt() throws Exception {
		serverVersionRoundTrip();
		assertTrue(client.thread.isAlive());

		Harness.Client other = harness.connect(Harness.device("00:11:22:33:44:66", "Other", BOND_BONDED));
		// This connection skipped session and sends its version as a single byte rather than an
		// int. That does not count as version 4, so the thread ends and the mismatch flag is set.
		other.send(2, (byte) 4);
		other.thread.join(5000);
		assertFalse(other.thread.isAlive());
		assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(other.thread, "isNotEqualClientVersion"));
	}

	@Test
	public void networkStatusIsAnsweredAndOfflineFetchesStartNothing() throws IOException {
		client.send(3);
		// Status 1 while the device is online.
		assertEquals(1, client.read(0x8003).readByte());
		// Going offline pushes an unprompted 0x8003 frame carrying 0, and later status requests
		// also answer 0.
		harness.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		Harness.idle();
		assertEquals(0, client.read(0x8003).readByte());
		client.send(3);
		assertEquals(0, client.read(0x8003).readByte());

		// With the Hold in place any web request would park. So each fetch answering with a 0x8003
		// status 0 frame, instead of its own reply, shows that nothing was sent.
		new Hold();
		Object[][] fetches = { { 4, 1, LAT, LON, 3000 }, { 6, 2, LAT, LON, 3000 }, { 8, 3, LAT, LON, 3000 },
				{ 10, LON, LAT, 0, 0, 1 }, { 12, LON, LAT, 50, 0, 0, 1 } };
		for (Object[] fetch : fetches) {
			send(fetch);
			assertEquals(0, client.read(0x8003).readByte());
		}
		// Offline fetches leave every worker list empty and both single worker fields null.
		AssistantDevice device = device();
		assertTrue(device.mHereTrafficFlowThread.isEmpty());
		assertTrue(device.mHereTrafficJsonOutputThread.isEmpty());
		assertTrue(device.mHereIncidentsJsonOutputThread.isEmpty());
		assertNull(device.mUserCameraDownloadThread);
		assertNull(device.mReportNewLocationThread);
	}

	@Test
	public void flowIsSentAsLocationCodesWithSpeedsInMetresPerSecond() throws IOException {
		DataInputStream reply = fetched(4, 7, 3000);
		// Two table groups of 6 header bytes (two bytes and an int) plus four entries of 7 bytes
		// (short, byte, float) give 12 + 28 = 40 bytes.
		assertEquals(2 * 6 + 4 * 7, reply.available());
		assertEquals(asList("12/7 4130 1 10.0", "12/7 4131 0 5.0", "12/7 4200 1 15.0", "12/8 5100 1 7.5"),
				flowEntries(reply));
	}

	@Test
	public void imperialFlowSpeedsAreConvertedFromMph() throws Exception {
		Path imperial = Files.createTempFile("imperial", ".json");
		String data = new String(Files.readAllBytes(STUB_DATA), UTF_8);
		// Only the units field changes. The second stub resets https.proxyPort and the default
		// socket factory for this test, and setUp restores both afterwards.
		Files.write(imperial, data.replace("\"units\": \"metric\"", "\"units\": \"imperial\"").getBytes(UTF_8));
		Process imperialStub = startStub(imperial);
		try {
			// With radius 1000 only the first table's two codes come back, and their speeds differ
			// from the metric ones.
			assertEquals(asList("12/7 4130 1 16.1", "12/7 4131 0 8.0"), flowEntries(fetched(4, 8, 1000)));
		} finally {
			imperialStub.destroy();
		}
	}

	@Test
	public void flowJsonIsPassedThrough() throws IOException {
		DataInputStream reply = fetched(6, 9, 3000);
		// Command 6 replies with the flow JSON as the whole remainder of the payload.
		assertEquals(asList("4130", "4131", "4200", "5100"), flowCodes(json(reply, reply.available())));
	}

	@Test
	public void incidentsAndJammedFlowAreSentWithTheirLengths() throws IOException {
		DataInputStream reply = fetched(8, 10, 3000);
		// After seqno and status come two int lengths, then the incidents JSON and the jammed-flow
		// JSON back to back.
		int incidentsLength = reply.readInt();
		int flowLength = reply.readInt();
		assertEquals(incidentsLength + flowLength, reply.available());

		JsonArray items = json(reply, incidentsLength).getAsJsonObject("TRAFFICITEMS").getAsJsonArray("TRAFFICITEM");
		assertEquals(2, items.size());
		assertEquals("0", items.get(0).getAsJsonObject().getAsJsonObject("CRITICALITY").get("ID").getAsString());
		// Only two of the four flow codes remain in the jammed-flow JSON.
		assertEquals(asList("4131", "5100"), flowCodes(json(reply, flowLength)));
	}

	@Test
	public void failedFetchesAnswerStatusOne() throws IOException {
		// The port comes from a socket that is closed at once, so nothing listens there and each
		// fetch fails to connect through the proxy.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		// Covers commands 4, 6 and 8, each with seqno equal to its command; each reply is exactly
		// 5 bytes, the seqno and status 1.
		for (int command = 4; command <= 8; command += 2) {
			client.send(command, command, LAT, LON, 3000);
			DataInputStream reply = client.read(0x8000 | command);
			assertEquals(5, reply.available());
			assertEquals(command, reply.readInt());
			assertEquals(1, reply.readByte());
		}
	}

	@Test
	public void cancelBeforeTheReplyMeansNoReply() throws Exception {
		// Each pair is a request and its cancel command, numbered one higher; traffic cancels
		// carry the request's seqno, while camera cancels carry no fields.
		Object[][][] requests = {
				{ { 4, 11, LAT, LON, 3000 }, { 5, 11 } },
				{ { 6, 12, LAT, LON, 3000 }, { 7, 12 } },
				{ { 8, 13, LAT, LON, 3000 }, { 9, 13 } },
				{ { 10, LON, LAT, 0, 0, 1 }, { 11 } },
				{ { 12, LON, LAT, 50, 0, 0, 1 }, { 13 } } };
		for (Object[][] request : requests) {
			Hold held = new Hold();
			send(request[0]);
			// Waits until the request's worker is parked, so the cancel arrives while the fetch is
			// in flight.
			Thread worker = held.request();
			send(request[1]);
			// The version reply shows the connection still answers while the request is held.
			serverVersionRoundTrip();
			held.released.countDown();
			worker.join(10000);
			assertFalse(worker.isAlive());
			// Had the cancelled request replied after release, its frame would come before 0x8001
			// and fail this read.
			serverVersionRoundTrip();
		}
	}

	@Test
	public void userCameraDatabaseNearThePositionIsSent() throws IOException {
		// Three cameras in the stub data lie near the town position.
		assertEquals(3, cameras(LON, LAT));
	}

	@Test
	public void reportedCameraIsStoredAndItsStatusSentBack() throws IOException {
		// Report fields are longitude and latitude as doubles, then four ints. Status 1 means
		// stored, and a download at the same position then holds that one camera.
		client.send(12, -2.3, 51.2, 50, 0, 90, 1);
		assertEquals(1, client.read(0x800C).readByte());
		assertEquals(1, cameras(-2.3, 51.2));

		client.send(12, -2.3, Double.NaN, 50, 0, 90, 1);
		// A NaN latitude is answered with status -11.
		assertEquals(-11, client.read(0x800C).readByte());

		// A decimal comma in the phone's language must not reach the service's position.
		Locale locale = Locale.getDefault();
		// Restored in finally, so a failure here cannot leave other tests in a German locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			client.send(12, -2.4, 51.3, 50, 0, 90, 1);
			assertEquals(1, client.read(0x800C).readByte());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void pingUnknownAndTooShortFramesAreSkippedByLength() throws IOException {
		// Covers a ping with extra fields, an unknown command, and frames too short for commands
		// 4, 10 and 12. All are passed over using each frame's length, and the round trip shows
		// the stream is still in step.
		client.send(100, 1, 2);
		client.send(999, 5);
		client.send(4, 1, LAT);
		client.send(10, LON, LAT);
		client.send(12, LON, LAT, 1);
		serverVersionRoundTrip();
	}
}
