package com.quadatra.voice.lib.config;

/**
 * Server endpoints. ConfigManager forwards every call to the config set as its delegate.
 */
public interface ServerConfig {

	// v2 voice server address
	String getUdpHost();

	int getUdpPort();

	// file service: upload and speech recognition
	String getUploadFileUrl();

	String getSpeechDiscernUrl();

	String getAppInfoUrl();

	// v1 HTTP login
	String getIndexUrl();

	String getBotH5Url();
}
