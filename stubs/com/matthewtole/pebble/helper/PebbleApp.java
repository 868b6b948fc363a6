package com.matthewtole.pebble.helper;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Small replacement for the Pebble helper library (not the real one): reads the name, company and
 * SDK version of a PBW, which is a zip. An SDK 2 PBW holds appinfo.json; an SDK 1 PBW has only
 * pebble-app.bin, whose header holds the name and company as NUL-padded 32-byte fields.
 */
public class PebbleApp {

	private static final int NAME_OFFSET = 24, COMPANY_OFFSET = 56, FIELD_LENGTH = 32;

	private final String name, company;
	private final int sdkVersion;

	private PebbleApp(String name, String company, int sdkVersion) {
		this.name = name;
		this.company = company;
		this.sdkVersion = sdkVersion;
	}

	public static PebbleApp load(Context context, Uri uri) throws FileNotFoundException, PebbleAppInvalidException {
		File file = new File(uri.getPath());
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry appInfo = zip.getEntry("appinfo.json");
			if (appInfo != null) {
				JSONObject json = new JSONObject(new String(readAll(zip.getInputStream(appInfo)), StandardCharsets.UTF_8));
				return new PebbleApp(json.getString("shortName"), json.getString("companyName"),
						Integer.parseInt(json.getString("sdkVersion")));
			}
			ZipEntry binary = zip.getEntry("pebble-app.bin");
			if (binary == null) {
				throw new PebbleAppInvalidException("No appinfo.json or pebble-app.bin in " + file);
			}
			byte[] header = readAll(zip.getInputStream(binary));
			if (header.length < COMPANY_OFFSET + FIELD_LENGTH) {
				throw new PebbleAppInvalidException("Short pebble-app.bin header in " + file);
			}
			return new PebbleApp(field(header, NAME_OFFSET), field(header, COMPANY_OFFSET), 1);
		} catch (IOException | JSONException | NumberFormatException e) {
			throw new PebbleAppInvalidException(file + " is not a PBW: " + e.getMessage());
		}
	}

	public static PebbleApp loadUrl(Context context, String url) throws PebbleAppException {
		File file;
		try (InputStream in = new URL(url).openStream()) {
			file = File.createTempFile("download", ".pbw", context.getCacheDir());
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(readAll(in));
			}
		} catch (IOException e) {
			throw new PebbleAppException("Download of " + url + " failed: " + e.getMessage());
		}
		try {
			return load(context, Uri.fromFile(file));
		} catch (FileNotFoundException e) {
			throw new PebbleAppException(e.getMessage());
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	private static String field(byte[] header, int offset) {
		int end = offset;
		while (end < offset + FIELD_LENGTH && header[end] != 0) {
			end++;
		}
		return new String(header, offset, end - offset, StandardCharsets.UTF_8);
	}

	public String getName() {
		return name;
	}

	public String getCompany() {
		return company;
	}

	public int getSdkVersion() {
		return sdkVersion;
	}

	public static class PebbleAppException extends Exception {
		public PebbleAppException(String message) {
			super(message);
		}
	}

	public static class PebbleAppInvalidException extends PebbleAppException {
		public PebbleAppInvalidException(String message) {
			super(message);
		}
	}
}
