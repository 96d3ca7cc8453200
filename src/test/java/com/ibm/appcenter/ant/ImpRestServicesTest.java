/*
 * Each test starts a new in-memory StubServer on a free local port, points a fresh ImpRestServices
 * at it and stops the server afterwards, so no uploads or records carry from one test to the next.
 * Helpers build one-entry APK and IPA zips in the JUnit temp directory, holding only a plain-XML
 * manifest or an Info.plist. Tests publish or delete through the client, then read the server's
 * records directly with find(os, pkg, version), which gives null once a version is gone. Expected
 * failures are checked by message prefix in assertPublishFails.
 */
package com.ibm.appcenter.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import stub.StubServer;

class ImpRestServicesTest {
	@TempDir
	File dir;

	private StubServer server;
	private ImpRestServices services;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system pick a free port, read back through getPort; the null keystore
		// and password make the server plain HTTP.
		server = StubServer.start(0, null, null);
		services = new ImpRestServices();
		services.setServerRoot("http://localhost:" + server.getPort());
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	@Test
	void base64encodeMatchesTheJdkAndWrapsLines() {
		byte[] bytes = "user:password".getBytes();
		// Lengths 1, 2 and 3 leave remainders of 1, 2 and 0 when divided by 3, so they cover both
		// padded endings and the unpadded one (one byte "u" gives "dQ=="); the JDK encoder never
		// breaks lines, so a width of -1 must give no breaks at all.
		int[] lengths = { 1, 2, 3, bytes.length };
		for (int i = 0; i < lengths.length; i++) {
			byte[] in = Arrays.copyOf(bytes, lengths[i]);
			assertEquals(Base64.getEncoder().encodeToString(in), services.base64encode(in, -1));
		}
		// The nine bytes "user:pass" encode to the twelve characters dXNlcjpwYXNz, and width 4
		// puts a newline after every four characters, the last group included.
		assertEquals("dXNl\ncjpw\nYXNz\n", services.base64encode(Arrays.copyOf(bytes, 9), 4));
	}

	@Test
	void publishesNewAppsWithDefaultsOrWithTheSettings() {
		services.publish(apk("com.example.one", "1", "One"));
		services.publish(ipa("com.example.two", "2", "Two"));
		JSONObject android = server.find("Android", "com.example.one", "1");
		assertEquals("One", android.get("label"));
		// With no description set, the expected text is built from the label found in the
		// manifest.
		assertEquals("This is application One.", android.get("description"));
		// With nothing set, mandatory, is_installer and is_ready_prod are expected as N and
		// is_active as Y.
		assertEquals("N N N Y", flags(android));
		assertEquals("Two", server.find("iOS", "com.example.two", "2").get("label"));

		services.setDescription("Set by the caller");
		services.setFallbackLabel("Fallback");
		// The setters take "true" or "Y" alike and both show up as Y on the record;
		// setIsRecommended drives the mandatory flag.
		services.setIsRecommended("true");
		services.setIsInstaller("Y");
		services.setIsReadyForProduction("true");
		services.setIsActive("N");
		// A null label leaves android:label out of the manifest, so the server's upload answer has
		// no label and the fallback label must be used.
		services.publish(apk("com.example.three", "3", null));
		JSONObject app = server.find("Android", "com.example.three", "3");
		assertEquals("Fallback", app.get("label"));
		assertEquals("Set by the caller", app.get("description"));
		assertEquals("Y Y Y N", flags(app));
	}

	@Test
	void publishingAgainUpdatesTheVersionOrRefuses() {
		File file = apk("com.example.one", "1", "One");
		services.publish(file);
		JSONObject first = server.find("Android", "com.example.one", "1");
		// find returns the very object held in the server's map, so this put changes the record on
		// the server, as an edit made there would.
		first.put("description", "Set on the server");
		services.publish(file);
		JSONObject second = server.find("Android", "com.example.one", "1");
		// The server numbers uploads cid1, cid2 and so on, so a different cid shows the file was
		// uploaded again; the kept description shows the update carries over fields already on the
		// server instead of resending defaults.
		assertNotEquals(cid(first), cid(second));
		assertEquals("Set on the server", second.get("description"));

		services.setForceOverwrite(false);
		// With overwriting turned off, a version that already exists makes publish fail instead of
		// updating it.
		assertPublishFails("Could not publish version 1 of com.example.one for Android", file);
	}

	@Test
	void deleteFileRemovesTheVersionItHolds() {
		File file = apk("com.example.one", "1", "One");
		services.publish(file);
		services.publish(apk("com.example.one", "2", "One"));
		// Only the version packed in this file goes; version 2 of the same package stays.
		services.delete(file);
		assertNull(server.find("Android", "com.example.one", "1"));
		assertNotNull(server.find("Android", "com.example.one", "2"));
	}

	@Test
	void deleteVersionOnOneOsOrOnEvery() {
		services.publish(apk("com.example.one", "1", "One"));
		services.publish(apk("com.example.one", "2", "One"));
		services.publish(ipa("com.example.one", "2", "One"));
		services.delete("com.example.one", "Android", "1");
		assertNull(server.find("Android", "com.example.one", "1"));
		assertNotNull(server.find("Android", "com.example.one", "2"));
		// An empty OS name deletes the version on every OS, here both Android and iOS.
		services.delete("com.example.one", "", "2");
		assertNull(server.find("Android", "com.example.one", "2"));
		assertNull(server.find("iOS", "com.example.one", "2"));
	}

	@Test
	void deleteForOneOsRemovesEveryVersionThere() {
		services.publish(apk("com.example.one", "1", "One"));
		services.publish(apk("com.example.one", "2", "One"));
		services.publish(ipa("com.example.one", "1", "One"));
		// An OS with no version deletes every version on that OS, while the iOS copy stays.
		services.delete("com.example.one", "Android");
		assertNull(server.find("Android", "com.example.one", "1"));
		assertNull(server.find("Android", "com.example.one", "2"));
		assertNotNull(server.find("iOS", "com.example.one", "1"));
	}

	@Test
	void deletePackageOnEveryOsThenReportsItMissing() {
		services.publish(apk("com.example.one", "1", "One"));
		services.publish(ipa("com.example.one", "2", "One"));
		services.delete("com.example.one");
		assertNull(server.find("Android", "com.example.one", "1"));
		assertNull(server.find("iOS", "com.example.one", "2"));

		String missing = "No application com.example.one was found on any operating system.";
		// By default a package missing on every OS is only reported on System.err; the stream is
		// swapped for a buffer and restored in finally, so a failure cannot leave later output
		// going into the buffer.
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			services.delete("com.example.one");
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString().contains(missing), printed.toString());

		// With false passed here, the same case throws a PublishException carrying that message
		// instead of printing it.
		services.setExceptionOnNotFoundOnDelete(false);
		try {
			services.delete("com.example.one");
			fail("no PublishException");
		} catch (PublishException e) {
			assertEquals(missing, e.getMessage());
		}
	}

	@Test
	void httpsWithASelfSignedCertificateNeedsTheChecksOff() throws Exception {
		File keystore = new File(dir, "stub.p12");
		// keytool from the running JDK writes a self-signed RSA key for CN=localhost into a PKCS12
		// store in the temp directory; the store password must match the one passed to
		// StubServer.start.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keyalg", "RSA", "-alias", "stub", "-dname", "CN=localhost", "-validity", "2", "-storetype",
				"PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		StubServer https = StubServer.start(0, keystore.getPath(), "secret");
		try {
			services.setServerRoot("https://localhost:" + https.getPort());
			File file = apk("com.example.one", "1", "One");
			// The client as configured by default rejects the self-signed certificate;
			// setDisableSSLSecurity(true) lets the same publish through.
			assertPublishFails("The secure connection to the server failed", file);
			services.setDisableSSLSecurity(true);
			services.publish(file);
			assertNotNull(https.find("Android", "com.example.one", "1"));
		} finally {
			https.stop();
		}
	}

	@Test
	void publishReportsWhatWentWrong() throws Exception {
		File file = apk("com.example.one", "1", "One");
		// StubServer accepts only the Basic header for appcenteradmin:admin and answers 401 to
		// anything else; the right pair is restored next so the later checks reach their own
		// failures.
		services.setAuthentication("appcenteradmin", "wrong");
		assertPublishFails("The server refused the user or password", file);
		services.setAuthentication("appcenteradmin", "admin");

		// A path with no file behind it fails with that path in the message.
		assertPublishFails("Could not upload " + new File(dir, "missing.apk"), new File(dir, "missing.apk"));
		// A zip holding no manifest or Info.plist gives the server no pkg or version, so its
		// upload answers 400.
		assertPublishFails("The server did not accept " + dir + File.separator + "notes.apk",
				archive("notes.apk", "notes.txt", "no app"));

		// Binding port 0 and closing at once yields a port with nothing listening, so the
		// connection is refused.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		services.setServerRoot("http://localhost:" + socket.getLocalPort());
		assertPublishFails("No server answers at the configured server root", file);
	}

	private void assertPublishFails(String expected, File file) {
		try {
			services.publish(file);
			fail("no PublishException");
		} catch (PublishException e) {
			// Messages are matched by prefix, and the actual message is shown when the assertion
			// fails.
			assertTrue(e.getMessage().startsWith(expected), e.getMessage());
		}
	}

	/**
	 * Joins the four flags in the order mandatory, is_installer, is_ready_prod, is_active, for
	 * example "N N N Y".
	 */
	private static String flags(JSONObject app) {
		return app.get("mandatory") + " " + app.get("is_installer") + " " + app.get("is_ready_prod") + " "
				+ app.get("is_active");
	}

	private static Object cid(JSONObject app) {
		// The cid of the first entry in the record's files array, as assigned by the server's
		// upload answer.
		return ((JSONObject) ((JSONArray) app.get("files")).get(0)).get("cid");
	}

	/**
	 * The versionName is the version with ".0" appended, and the label attribute is left out when
	 * label is null.
	 */
	private File apk(String pkg, String version, String label) {
		return archive(pkg + "-" + version + ".apk", "AndroidManifest.xml",
				"<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
						+ "\" android:versionCode=\"" + version + "\" android:versionName=\"" + version + ".0\""
						+ (label == null ? "" : " android:label=\"" + label + "\"") + "/>");
	}

	/**
	 * The entry path fits the Payload/<name>.app/Info.plist pattern the server looks for; a null
	 * label becomes the text "null" here rather than an absent key.
	 */
	private File ipa(String pkg, String version, String label) {
		return archive(pkg + "-" + version + ".ipa", "Payload/App.app/Info.plist",
				"<plist><dict><key>CFBundleIdentifier</key><string>" + pkg
						+ "</string><key>CFBundleVersion</key><string>" + version
						+ "</string><key>CFBundleName</key><string>" + label + "</string></dict></plist>");
	}

	private File archive(String name, String entry, String text) {
		// apk and ipa pass package-version names, so publishing several versions in one test never
		// overwrites an earlier file.
		File file = new File(dir, name);
		try {
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(text.getBytes("UTF-8"));
			zip.close();
		} catch (IOException e) {
			// Rethrown unchecked so the file helpers can be called from tests without a throws
			// clause.
			throw new RuntimeException(e);
		}
		return file;
	}
}
