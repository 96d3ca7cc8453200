/*
 * Publishes mobile application packages to an application-center REST service and deletes them
 * again, using HTTP Basic authentication built from the configured user and password. A publish
 * first uploads the file as multipart form data. The server replies with its reading of the
 * package (pkg, version, os, cid, size and more). From that reply plus the configured description,
 * label and flags it builds an application description and POSTs it; on a 409 conflict it may
 * retry as a PUT that merges in the stored settings. Deletes address an app by os, pkg and
 * optionally version, and can sweep every os in the os array. Setters must be called before
 * publish or delete, since each request reads the shared fields at call time, and failures surface
 * as PublishException with messages from a localized bundle.
 */
package com.ibm.appcenter.ant;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ImpRestServices {
	/**
	 * Sentinel meaning "never configured": getDescription, getFallbackLabel, getFlag and merge
	 * compare against it with equals, so a setter given exactly this text behaves as if it was
	 * never called.
	 */
	static final String NOT_SET = "@@unset@@";
	private static final String DEFAULT_SERVER_ROOT = "http://localhost:8080";
	private static final String DEFAULT_CONTEXT = "/applicationcenter";
	private static final String DEFAULT_LOGIN = "appcenteradmin";
	private static final String DEFAULT_PASSWORD = "admin";

	/**
	 * All these defaults are the sentinel, so request building falls back to computed values and a
	 * PUT keeps the server's stored values for them.
	 */
	private static final String DEFAULT_DESCRIPTION = NOT_SET;
	private static final String DEFAULT_LABEL = NOT_SET;
	private static final String DEFAULT_IS_INSTALLER = NOT_SET;
	private static final String DEFAULT_IS_RECOMMENDED = NOT_SET;
	private static final String DEFAULT_IS_ACTIVE = NOT_SET;
	private static final String DEFAULT_IS_READY_FOR_PRODUCTION = NOT_SET;

	private String serverRoot = DEFAULT_SERVER_ROOT;
	private String loginPass = DEFAULT_PASSWORD;
	private String loginUser = DEFAULT_LOGIN;
	private String context = DEFAULT_CONTEXT;
	private String description = DEFAULT_DESCRIPTION;
	private String fallbackLabel = DEFAULT_LABEL;
	private String isInstaller = DEFAULT_IS_INSTALLER;
	private String isRecommended = DEFAULT_IS_RECOMMENDED;
	private String isActive = DEFAULT_IS_ACTIVE;
	private String isReadyProd = DEFAULT_IS_READY_FOR_PRODUCTION;
	/**
	 * When true, a publish rejected with a conflict is retried as an update instead of failing.
	 */
	private boolean forceOverwrite = true;
	/**
	 * When true, a delete that finds nothing only prints its message on System.err; when false it
	 * throws PublishException.
	 */
	private boolean exceptionOnNotFoundOnDelete = true;

	/**
	 * Parallel arrays: container[i] is the extension guessed to belong to os[i]. deleteForAllOs
	 * also walks os, so a new entry widens both the guess and the delete sweep.
	 */
	static String[] os = { "Android", "iOS", "BlackBerry" };
	static String[] container = { "apk", "ipa", "zip" };

	private ResourceBundle bundle = null;

	// --------------------------------------------------------------------
	// public interface of the class
	// --------------------------------------------------------------------
	public ImpRestServices() {
		// Loaded once for the default locale; every getString call formats a pattern from it, so a
		// missing bundle fails here with MissingResourceException.
		this.bundle = ResourceBundle.getBundle("com.ibm.appcenter.upload", Locale.getDefault());
	}

	private String getServerRoot() {
		return serverRoot;
	}

	public void setServerRoot(String root) {
		serverRoot = root;
	}

	private String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	private String getAuthentication() {
		return loginUser + ":" + loginPass;
	}

	public void setAuthentication(String user, String pass) {
		loginUser = user;
		loginPass = pass;
	}

	/**
	 * Null becomes the empty string, which is not the sentinel, so the request then carries an
	 * empty description and a PUT does not keep the stored one.
	 */
	public void setDescription(String descr) {
		if (descr == null)
			descr = "";
		description = descr;
	}

	private String getDescription(String label) {
		// Example: with no description set and label "Demo", the result is "This is application
		// Demo.".
		return (NOT_SET.equals(description)) ? ("This is application " + label + ".") : (description);
	}

	public void setFallbackLabel(String label) {
		if (label == null)
			label = "";
		this.fallbackLabel = label;
	}

	/**
	 * Used only when the upload reply has no label; with no fallback configured, the package name
	 * becomes the label.
	 */
	private String getFallbackLabel(String pkg) {
		if (NOT_SET.equals(fallbackLabel)) {
			return pkg;
		}
		return fallbackLabel;
	}

	/**
	 * These setters store raw text that getFlag interprets later. A null stored here is not the
	 * sentinel, so getFlag returns its default and merge does not keep the stored value.
	 */
	public void setIsInstaller(String set) {
		this.isInstaller = set;
	}

	public void setIsRecommended(String set) {
		this.isRecommended = set;
	}

	public void setIsActive(String set) {
		this.isActive = set;
	}

	public void setIsReadyForProduction(String set) {
		this.isReadyProd = set;
	}

	/**
	 * Maps "true" or "Y" to "Y" and "false" or "N" to "N", ignoring case; e.g. "TRUE" gives "Y",
	 * while "yes", null or the sentinel give defaultValue.
	 */
	private String getFlag(String variable, String defaultValue) {
		if ("true".equalsIgnoreCase(variable)) {
			return "Y";
		} else if ("false".equalsIgnoreCase(variable)) {
			return "N";
		} else if ("Y".equalsIgnoreCase(variable)) {
			return "Y";
		} else if ("N".equalsIgnoreCase(variable)) {
			return "N";
		}
		return defaultValue;
	}

	public void setForceOverwrite(boolean force) {
		this.forceOverwrite = force;
	}

	public void setExceptionOnNotFoundOnDelete(boolean silent) {
		this.exceptionOnNotFoundOnDelete = silent;
	}

	public void setDisableSSLSecurity(boolean flag) {
		if (!flag)
			return;

		try {
			System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "true");
			HostnameVerifier hv = new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession sslSession) {
					return true;
				}
			};
			HttpsURLConnection.setDefaultHostnameVerifier(hv);

			TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				public void checkClientTrusted(X509Certificate[] certs, String authType)
						throws CertificateException {
				}

				public void checkServerTrusted(X509Certificate[] certs, String authType)
						throws CertificateException {
				}
			} };

			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustAllCerts, new SecureRandom());
			SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
			HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
		} catch (Exception ex) {
			String msg = getString("ImpRestServices.exceptionWhenDisableSSL", ex.getMessage());
			throw new PublishException(msg, ex, 4);
		}
	}

	/**
	 * The credentials are encoded with maxBytesPerLine -1, so no line break ends up inside the
	 * header; getBytes uses the platform default charset.
	 */
	private void doLogin(HttpURLConnection connection) {
		connection.setDoOutput(true);
		connection.setRequestProperty("Authorization",
				"Basic " + base64encode(getAuthentication().getBytes(), -1));
	}

	public void publish(File selectedFile) throws PublishException {
		publish(selectedFile, false);
	}

	/**
	 * Returns the description that was sent, including pkg, os and version, not the server's
	 * reply, so delete can address the same app. Null means no file or no upload result.
	 */
	private JSONObject publish(File selectedFile, boolean silentAboutPublish) throws PublishException {
		if (selectedFile == null)
			return null;

		// (1) Upload file
		JSONObject obj = uploadRequest(selectedFile, "POST");
		if (obj == null)
			return null;

		// (2) Add parameters to the POST request
		JSONObject req = new JSONObject();
		// These values come from the server's reading of the uploaded package. pkg and version are
		// always put, even if null, while versionName and vendor are sent only when present.
		String pkgName = (String) obj.get("pkg");
		String version = (String) obj.get("version");
		String versionName = (String) obj.get("versionName");
		String vendor = (String) obj.get("vendor");
		String label = (String) obj.get("label");
		String osString = (String) obj.get("os");
		String filename = selectedFile.toString();
		// Example: "/tmp/MyApp.APK" gives extension "apk" and shortname "MyApp.APK". A name
		// without a dot yields the whole lowercased path as the extension, which matches no
		// container and falls through to HTML5.
		String fileExtension = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase();
		String shortname = filename.substring(filename.lastIndexOf(File.separatorChar) + 1,
				filename.length());

		// Guess the OS if not defined in the uploaded package
		if (osString == null || osString.length() == 0) {
			boolean found = false;
			for (int i = 0; i < container.length; i++) {
				if (fileExtension.equals(container[i])) {
					osString = os[i];
					found = true;
				}
			}
			if (!found) {
				// Any unmatched extension, such as "html", is treated as HTML5.
				osString = "HTML5";
			}
		}

		// Fill in additional arguments from the ANT command line
		req.put("pkg", pkgName);
		req.put("os", osString);
		req.put("version", version);
		if (versionName != null) {
			req.put("versionName", versionName);
		}
		if (vendor != null) {
			req.put("vendor", vendor);
		}
		if (label == null) {
			label = getFallbackLabel(pkgName);
		}
		req.put("label", label);
		req.put("description", getDescription(label));

		// Some more obligatory fields from the upload response
		JSONObject file = new JSONObject();
		// cid and size are copied from the upload reply so this description refers to the content
		// already uploaded.
		file.put("cid", obj.get("cid"));
		file.put("type", fileExtension);
		file.put("size", obj.get("size"));
		file.put("filename", shortname);
		JSONArray files = new JSONArray();
		files.add(file);
		req.put("files", files);

		// Obligatory flags
		req.put("mandatory", getFlag(isRecommended, "N"));
		req.put("is_installer", getFlag(isInstaller, "N"));
		req.put("is_ready_prod", getFlag(isReadyProd, "N"));
		req.put("is_active", getFlag(isActive, "Y"));

		// (3) Make the request
		JSONObject appDesc = applicationRequest(req, "POST");
		if (appDesc == null) {
			// probably not unique
			if (!forceOverwrite) {
				String msg = getString("ImpRestServices.failed", pkgName, version, osString);
				throw new PublishException(msg, 1);
			}
			// we really want to update it
			appDesc = applicationRequest(req, "PUT");
			if (appDesc == null) {
				// even update failed
				String msg = getString("ImpRestServices.failed", pkgName, version, osString);
				throw new PublishException(msg, 1);
			} else {
				if (!silentAboutPublish)
					System.err.println(getString("ImpRestServices.update", appDesc));
			}
		} else {
			if (!silentAboutPublish)
				System.err.println(getString("ImpRestServices.publish", appDesc.toString()));
		}
		return req;
	}

	public void delete(File selectedFile) throws PublishException {
		// Saved and restored in finally so the forced overwrite lasts only for this call, even if
		// publish throws.
		boolean oldForceOverwrite = this.forceOverwrite;
		try {
			this.forceOverwrite = true;
			// Publishing silently, as an update if the app already exists, is how the file's pkg,
			// os and version are learned; the returned request then names the exact version to
			// delete. Not-found is not silenced, so a 404 on the delete throws.
			JSONObject app = publish(selectedFile, true);
			if (app != null) {
				System.err.println(getString("ImpRestServices.delete", app.toString()));
				appDeleteRequest(app, false, false);
			}
		} finally {
			this.forceOverwrite = oldForceOverwrite;
		}
	}

	public void delete(String pkg, String os, String version) throws PublishException {
		// A null or empty os deletes this version under every os in the os array.
		if (os == null || os.length() == 0) {
			deleteForAllOs(pkg, version);
			return;
		}
		JSONObject obj = new JSONObject();
		obj.put("pkg", pkg);
		obj.put("os", os);
		obj.put("version", version);
		System.err.println(getString("ImpRestServices.delete", obj.toString()));
		obj = appDeleteRequest(obj, false, true);
		// found is "false" only when appDeleteRequest caught a 404 with silentOnFileNotFound set
		// and tagged the caller's object.
		if (obj != null && "false".equals(obj.get("found"))) {
			// not found
			String msg = getString("ImpRestServices.appNotFound3", pkg, version, os);
			if (!this.exceptionOnNotFoundOnDelete) {
				throw new PublishException(msg);
			} else {
				System.err.println(msg);
			}
		}
	}

	public void delete(String pkg, String os) throws PublishException {
		JSONObject obj = new JSONObject();
		obj.put("pkg", pkg);
		obj.put("os", os);
		System.err.println(getString("ImpRestServices.delete", obj.toString()));
		// allVersions true makes the URL end in "?version=all" instead of a version segment.
		obj = appDeleteRequest(obj, true, true);
		if (obj != null && "false".equals(obj.get("found"))) {
			// not found
			String msg = getString("ImpRestServices.appNotFound2", pkg, os);
			if (!this.exceptionOnNotFoundOnDelete) {
				throw new PublishException(msg);
			} else {
				System.err.println(msg);
			}
		}
	}

	public void delete(String pkg) throws PublishException {
		// A null version selects the all-versions form in deleteForAllOs.
		deleteForAllOs(pkg, null);
	}

	public void deleteForAllOs(String pkg, String version) throws PublishException {
		boolean allVersions = true;
		JSONObject obj = new JSONObject();
		obj.put("pkg", pkg);
		if (version != null) {
			obj.put("version", version);
			allVersions = false;
		}
		boolean found = false;
		// obj is reused for each os, and appDeleteRequest may return that same object tagged
		// found="false". The tag is therefore removed before each request, and result[i] is tested
		// in the same iteration before the next os overwrites it.
		JSONObject result[] = new JSONObject[os.length];
		for (int i = 0; i < os.length; i++) {
			obj.put("os", os[i]);
			obj.remove("found");
			System.err.println(getString("ImpRestServices.delete", obj.toString()));
			result[i] = appDeleteRequest(obj, allVersions, true);
			// Any os not reported as not-found counts as a hit, so the message appears only if
			// every os missed; e.g. a pkg present under iOS alone produces no message.
			if (result[i] != null && !"false".equals(result[i].get("found"))) {
				found = true;
			}
		}
		if (!found) {
			// not found
			String msg;
			if (allVersions)
				msg = getString("ImpRestServices.appNotFound1", pkg);
			else
				msg = getString("ImpRestServices.appNotFound4", pkg, version);
			if (!this.exceptionOnNotFoundOnDelete) {
				throw new PublishException(msg);
			} else {
				System.err.println(msg);
			}
		}
	}

	// --------------------------------------------------------------------
	// Low-level details
	// --------------------------------------------------------------------
	private void writeFile(String name, String filePath, DataOutputStream out, String boundary)
			throws PublishException {
		try {
			// Writes one multipart part: headers, a blank line, the raw file bytes, then the
			// boundary line; the caller has already written the opening boundary. The absolute
			// path is sent as the filename.
			out.writeBytes("content-disposition: form-data; name=\"" + name + "\"; filename=\"" + filePath
					+ "\"\r\n");
			out.writeBytes("content-type: " + "application/octet-stream" + "\r\n\r\n");
			FileInputStream fis = new FileInputStream(filePath);
			try {
				// Copies in 1 KB chunks until read returns -1; the file is closed even if writing
				// to the connection fails.
				byte[] buffer = new byte[1024];
				while (true) {
					int amountRead = fis.read(buffer);
					if (amountRead == -1) {
						break;
					}
					out.write(buffer, 0, amountRead);
				}
			} finally {
				fis.close();
			}
			out.writeBytes("\r\n--" + boundary + "\r\n");
		} catch (Exception e) {
			String msg = getString("ImpRestServices.exceptionWhenTransfer", e.getMessage());
			throw new PublishException(msg, e, 2);
		}
	}

	private JSONObject uploadRequest(File file, String httpMethod) throws PublishException {
		String inContent = null;
		String filename = file.toString();
		// The extension is lowercased for the URL, so "App.IPA" posts to .../upload/filetype/ipa.
		String fileExtension = filename.substring(filename.lastIndexOf('.') + 1);
		String serviceURL = getServerRoot() + getContext() + "/service/desktop/upload/filetype/" + fileExtension.toLowerCase();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(serviceURL).openConnection();
			connection.setRequestMethod(httpMethod);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			String boundary = "-----------------------------7dc3462f122490";
			doLogin(connection);
			connection.setRequestProperty("Content-type", "multipart/form-data; boundary=" + boundary);
			connection.setRequestProperty("Accept", "application/json");
			// The body must be written and closed before getInputStream, which completes the
			// request and reads the reply.
			DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
			try {
				outStream.writeBytes("--" + boundary + "\r\n");
				writeFile("file", file.getAbsolutePath(), outStream, boundary);
				outStream.flush();
			} finally {
				outStream.close();
			}
			InputStream inStream = connection.getInputStream();
			try {
				// The "\\A" delimiter makes Scanner return the whole stream as one token; an empty
				// reply throws NoSuchElementException, which ends up in the general upload-failure
				// branch.
				inContent = new Scanner(inStream).useDelimiter("\\A").next();
			} finally {
				inStream.close();
			}
		} catch (ConnectException e) {
			String msg = getString("ImpRestServices.exceptionWhenUploadConnectException", e.getMessage(),
					filename);
			throw new PublishException(msg, e, 3);
		} catch (FileNotFoundException e) {
			String msg;
			String emsg = e.getMessage();
			// HttpURLConnection reports a 404 as FileNotFoundException with the URL as its
			// message, so an http or https prefix points at a wrong server address or context; any
			// other message means the local file could not be opened.
			if (emsg != null && (emsg.startsWith("http:") || emsg.startsWith("https:"))) {
				msg = getString("ImpRestServices.exceptionWhenUploadWrongURI", e.getMessage(), filename);
			} else {
				msg = getString("ImpRestServices.exceptionWhenUploadGeneralException", e.getMessage(), filename);
			}
			throw new PublishException(msg, e, 3);
		} catch (SSLHandshakeException e) {
			String msg = getString("ImpRestServices.exceptionWhenSSL", e.getMessage());
			throw new PublishException(msg, e, 3);
		} catch (IOException e) {
			String msg;
			String emsg = e.getMessage();
			// HTTP errors are recognised by the status code with a space on each side in the
			// exception text; e.g. "Server returned HTTP response code: 403 for URL: ..." selects
			// the 401 message.
			if (emsg != null && (emsg.contains(" 401 ") || emsg.contains(" 403 "))) {
				msg = getString("ImpRestServices.exceptionWhenUpload401", e.getMessage(), filename);
			} else if (emsg != null
					&& (emsg.contains(" 400 ") || emsg.contains(" 404 ") || emsg.contains(" 405 ") || emsg.contains(" 406 "))) {
				msg = getString("ImpRestServices.exceptionWhenUpload400", e.getMessage(), filename);
			} else if (emsg != null && (emsg.contains(" 408 ") || emsg.contains(" 504 "))) {
				msg = getString("ImpRestServices.exceptionWhenUpload408", e.getMessage(), filename);
			} else if (emsg != null && emsg.contains(" 500 ")) {
				msg = getString("ImpRestServices.exceptionWhenUpload500", e.getMessage(), filename);
			} else {
				msg = getString("ImpRestServices.exceptionWhenUploadGeneralException", e.getMessage(), filename);
			}
			throw new PublishException(msg, e, 3);
		} catch (Exception e) {
			String msg = getString("ImpRestServices.exceptionWhenUploadGeneralException", e.getMessage(),
					filename);
			throw new PublishException(msg, e, 3);
		}
		try {
			// The upload reply is expected to be a JSON array, and only its first element is used;
			// on a parse failure the raw reply goes into the message.
			return (JSONObject) ((JSONArray) JSONArray.parse(inContent)).get(0);
		} catch (Exception e) {
			String msg = getString("ImpRestServices.exceptionWhenUpload", e.getMessage(), filename, inContent);
			throw new PublishException(msg, e, 3);
		}
	}

	private JSONObject applicationRequest(JSONObject appObject, String httpMethod) throws PublishException {
		String serviceURL = getServerRoot() + getContext() + "/service/desktop/application";
		// PUT targets the app by its package name, while POST goes to the collection URL.
		if (httpMethod.equals("PUT")) {
			String pkg = (String) appObject.get("pkg");
			String version = (String) appObject.get("version");
			String os = (String) appObject.get("os");
			serviceURL += "/" + encodeURIComponent(pkg);

			// keep the existing values of settings the caller did not set
			JSONObject existingApp = appInfoRequest(os, pkg, version);
			appObject = merge(appObject, existingApp);
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(serviceURL).openConnection();
			connection.setRequestMethod(httpMethod);
			if (appObject != null) {
				connection.setDoOutput(true);
			}
			connection.setDoInput(true);
			connection.setUseCaches(false);
			doLogin(connection);
			connection.setRequestProperty("Content-type", "application/json");
			if (appObject != null) {
				DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
				outStream.writeBytes(appObject.toString());
				outStream.flush();
				outStream.close();
			}
			// getResponseCode sends the request. The 409 check has to come before getInputStream,
			// which throws on an error status.
			int responseCode = connection.getResponseCode();
			// A conflict becomes null rather than an exception so publish can decide whether to
			// retry with PUT; every other failure becomes PublishException code 4.
			if (responseCode == HttpURLConnection.HTTP_CONFLICT) {
				// The repository already contains such application
				return null;
			}
			InputStream inStream = connection.getInputStream();
			try {
				String inContent = new Scanner(inStream).useDelimiter("\\A").next();
				return (JSONObject) ((JSONArray) JSONArray.parse(inContent)).get(0);
			} finally {
				inStream.close();
			}
		} catch (Exception e) {
			String msg = getString("ImpRestServices.exceptionWhenRequest", e.getMessage());
			throw new PublishException(msg, e, 4);
		}
	}

	private JSONObject appDeleteRequest(JSONObject appObject, boolean allVersions, boolean silentOnFileNotFound)
			throws PublishException {
		String serviceURL = getServerRoot() + getContext() + "/service/desktop/application";
		String pkg = (String) appObject.get("pkg");
		String version = (String) appObject.get("version");
		String os = (String) appObject.get("os");
		// Resulting shape: .../application/{os}/{pkg}/{version}, or
		// .../application/{os}/{pkg}?version=all, each segment passed through encodeURIComponent.
		serviceURL += "/" + encodeURIComponent(os);   // os
		serviceURL += "/" + encodeURIComponent(pkg);  // pkg

		if (allVersions) {
			serviceURL += "?version=all";              // all versions
		} else {
			serviceURL += "/" + encodeURIComponent(version); // specific version
		}

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(serviceURL).openConnection();
			connection.setRequestMethod("DELETE");
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			doLogin(connection);
			connection.setRequestProperty("Content-type", "application/json");
			// A 409 yields null; the single-os deletes then report nothing, while deleteForAllOs
			// counts it as a miss.
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_CONFLICT) {
				return null;
			}
			InputStream inStream = connection.getInputStream();
			try {
				String inContent = new Scanner(inStream).useDelimiter("\\A").next();
				// Unlike the upload and application replies, this reply is parsed as a single JSON
				// object, not an array.
				return JSONObject.parse(inContent);
			} finally {
				inStream.close();
			}
		} catch (FileNotFoundException e1) {
			// With silentOnFileNotFound, the caller's own object comes back tagged found="false",
			// so the caller prints or throws according to exceptionOnNotFoundOnDelete.
			if (silentOnFileNotFound) {
				appObject.put("found", "false");
				return appObject;
			}
			String msg = getString("ImpRestServices.exceptionWhenRequest", e1.getMessage());
			throw new PublishException(msg, e1, 4);
		} catch (SSLHandshakeException e) {
			String msg = getString("ImpRestServices.exceptionWhenSSL", e.getMessage());
			throw new PublishException(msg, e, 4);
		} catch (IOException e) {
			String msg;
			String emsg = e.getMessage();
			if (emsg != null && (emsg.contains(" 401 ") || emsg.contains(" 403 "))) {
				msg = getString("ImpRestServices.exceptionWhenRequest401", e.getMessage());
			} else if (emsg != null
					&& (emsg.contains(" 400 ") || emsg.contains(" 404 ") || emsg.contains(" 405 ") || emsg.contains(" 406 "))) {
				msg = getString("ImpRestServices.exceptionWhenRequest400", e.getMessage());
			} else if (emsg != null && (emsg.contains(" 408 ") || emsg.contains(" 504 "))) {
				msg = getString("ImpRestServices.exceptionWhenRequest408", e.getMessage());
			} else if (emsg != null && emsg.contains(" 500 ")) {
				msg = getString("ImpRestServices.exceptionWhenRequest500", e.getMessage());
			} else {
				msg = getString("ImpRestServices.exceptionWhenRequest", e.getMessage());
			}
			throw new PublishException(msg, e, 4);
		} catch (Exception e) {
			String msg = getString("ImpRestServices.exceptionWhenRequest", e.getMessage());
			throw new PublishException(msg, e, 4);
		}
	}

	/**
	 * Only fields whose setter was never called, still the sentinel, take the stored value.
	 * Example: after setIsActive("false"), a stored is_active "Y" is ignored, while with isActive
	 * unset the stored value replaces the "Y" default from getFlag. newApp is changed in place.
	 */
	private JSONObject merge(JSONObject newApp, JSONObject existingApp) {
		if (existingApp == null) {
			return newApp;
		}
		String descr = (String) existingApp.get("description");
		if (descr != null && NOT_SET.equals(description))
			newApp.put("description", descr);

		String label = (String) existingApp.get("label");
		if (label != null && NOT_SET.equals(fallbackLabel))
			newApp.put("label", label);

		String mandatory = (String) existingApp.get("mandatory");
		if (mandatory != null && NOT_SET.equals(isRecommended))
			newApp.put("mandatory", mandatory);

		String installer = (String) existingApp.get("is_installer");
		if (installer != null && NOT_SET.equals(isInstaller))
			newApp.put("is_installer", installer);

		String readyProd = (String) existingApp.get("is_ready_prod");
		if (readyProd != null && NOT_SET.equals(isReadyProd))
			newApp.put("is_ready_prod", readyProd);

		String active = (String) existingApp.get("is_active");
		if (active != null && NOT_SET.equals(isActive))
			newApp.put("is_active", active);

		return newApp;
	}

	private JSONObject appInfoRequest(String os, String pkg, String version) throws PublishException {
		// activeOnly=false lets an inactive stored app still be found.
		String serviceURL = getServerRoot() + getContext() + "/service/directory/" + encodeURIComponent(os) + "/"
				+ encodeURIComponent(pkg) + "/" + encodeURIComponent(version) + "?activeOnly=false";

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(serviceURL).openConnection();
			connection.setRequestMethod("GET");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			doLogin(connection);
			int responseCode = connection.getResponseCode();
			// Any status other than 200, such as a 404 for an app not yet stored, yields null, and
			// merge then leaves the request unchanged; only transport or parse errors throw, with
			// code 5.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream inStream = connection.getInputStream();
			try {
				String inContent = new Scanner(inStream).useDelimiter("\\A").next();
				return JSONObject.parse(inContent);
			} finally {
				inStream.close();
			}
		} catch (Exception e) {
			String msg = getString("ImpRestServices.exceptionWhenGetInfo", e.getMessage());
			throw new PublishException(msg, e, 5);
		}
	}

	/**
	 * Similar to the JavaScript function, which Java does not provide.
	 */
	private String encodeURIComponent(String s) {
		if (s == null) {
			return s;
		}
		// Works on UTF-8 bytes. Characters that delimit paths or queries are encoded twice, e.g.
		// "/" becomes "%252F", which decodes once to "%2F" and so stays inside one path segment.
		// Example: "a b/c" becomes "a%20b%252Fc".
		StringBuffer buf = new StringBuffer();
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = s.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			char b = (char) bytes[i];
			if (b == ' ') {
				buf.append("%20");
			} else if (b == '/') {
				buf.append("%252F");
			} else if (b == '\\') {
				buf.append("%255C");
			} else if (b == ';') {
				buf.append("%253B");
			} else if (b == '#') {
				buf.append("%2523");
			} else if (b == '?') {
				buf.append("%253F");
			} else if (isUnreserved(b)) {
				buf.append(b);
			} else {
				// Other bytes are written as % plus their uppercase hex, e.g. '+' gives "%2B".
				buf.append('%');
				buf.append(Integer.toHexString(b).toUpperCase());
			}
		}
		return buf.toString();
	}

	/**
	 * Unreserved characters of percent-encoding.
	 */
	private static boolean isUnreserved(char c) {
		// Letters, digits and ".-~_" are copied unchanged.
		return ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || Character.isDigit(c) || ".-~_"
				.indexOf(c) >= 0);
	}

	// Base64 encoding for the basic authentication header
	private final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/**
	 * Packs a group of 1 to 3 bytes into a 24-bit value and splits it into four 6-bit indexes into
	 * alphabet. Example: "Man" (77, 97, 110) packs to 0x4D616E, giving indexes 19, 22, 5, 46,
	 * which is "TWFu". Groups of 2 or 1 bytes end with one or two padding characters.
	 */
	private void encode(byte[] in, byte[] out) {
		int idx;
		if (in.length == 3) {
			idx = ((in[0] & 0xFF) << 16) | ((in[1] & 0xFF) << 8) | (in[2] & 0xFF);
			out[0] = (byte) alphabet.charAt((idx & 0xFC0000) >> 18);
			out[1] = (byte) alphabet.charAt((idx & 0x03F000) >> 12);
			out[2] = (byte) alphabet.charAt((idx & 0x000FC0) >> 6);
			out[3] = (byte) alphabet.charAt(idx & 0x0003F);
		} else if (in.length == 2) {
			idx = ((in[0] & 0xFF) << 16) | ((in[1] & 0xFF) << 8);
			out[0] = (byte) alphabet.charAt((idx & 0xFC0000) >> 18);
			out[1] = (byte) alphabet.charAt((idx & 0x03F000) >> 12);
			out[2] = (byte) alphabet.charAt((idx & 0x000FC0) >> 6);
			out[3] = (byte) 61;
		} else {
			idx = ((in[0] & 0xFF) << 16);
			out[0] = (byte) alphabet.charAt((idx & 0xFC0000) >> 18);
			out[1] = (byte) alphabet.charAt((idx & 0x03F000) >> 12);
			out[2] = (byte) 61;
			out[3] = (byte) 61;
		}
	}

	/**
	 * Feeds encode three bytes at a time and takes the last 1 or 2 bytes as a short group, so n
	 * bytes give 4 × ceil(n/3) characters and an empty buffer gives "". A positive maxBytesPerLine
	 * appends "\n" once a line reaches it, e.g. 76 breaks after every 19 groups; zero or negative
	 * never breaks.
	 */
	public String base64encode(byte[] buffer, int maxBytesPerLine) {
		StringBuffer result = new StringBuffer();
		byte[] in;
		byte[] out = new byte[4];
		int linelen = 0;
		int idx = 0;
		while (idx < buffer.length) {
			if (idx == (buffer.length - 1)) {
				in = new byte[1];
				in[0] = buffer[idx++];
			} else if (idx == (buffer.length - 2)) {
				in = new byte[2];
				in[0] = buffer[idx++];
				in[1] = buffer[idx++];
			} else {
				in = new byte[3];
				in[0] = buffer[idx++];
				in[1] = buffer[idx++];
				in[2] = buffer[idx++];
			}
			encode(in, out);
			for (int i = 0; i < 4; i++) {
				result.append((char) out[i]);
			}
			linelen += 4;
			if (maxBytesPerLine > 0 && linelen >= maxBytesPerLine) {
				result.append("\n");
				linelen = 0;
			}
		}
		return result.toString();
	}

	// --------------------------------------------------------------------
	// Miscellaneous stuff
	// --------------------------------------------------------------------
	private String getString(String key, Object arg) {
		// Fills the {0}, {1} and {2} placeholders of the bundle pattern; a missing key throws
		// MissingResourceException.
		return MessageFormat.format(this.bundle.getString(key), arg);
	}

	private String getString(String key, Object arg1, Object arg2) {
		return MessageFormat.format(this.bundle.getString(key), arg1, arg2);
	}

	private String getString(String key, Object arg1, Object arg2, Object arg3) {
		return MessageFormat.format(this.bundle.getString(key), arg1, arg2, arg3);
	}
}
