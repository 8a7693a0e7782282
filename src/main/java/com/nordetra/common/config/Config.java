package com.nordetra.common.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * A properties file read from a path or a URL. Both constructors throw when the file can't be
 * read, a null URL included.
 */
public class Config extends Properties {
	public Config(String fileName) throws IOException {
		read(new FileInputStream(fileName));
	}

	public Config(URL url) throws IOException {
		if (url == null)
			throw new IOException("config file URL is null");
		read(url.openStream());
	}

	private void read(InputStream is) throws IOException {
		try {
			load(is);
		} finally {
			is.close();
		}
	}

	public String getString(String key) {
		return getProperty(key);
	}

	public String getString(String key, String defaultValue) {
		return getProperty(key, defaultValue);
	}
}
