/*
 * Supplies fixed production values for every ServerConfig getter and holds no state, so all
 * instances return the same hosts, port and URLs. ConfigManager forwards to whichever instance is
 * passed to setDelegate.
 */
package com.quadatra.voice.lib.config;

/**
 * @description 配置ServerConfig的实现类
 */
public class ProductionConfig implements ServerConfig {
	@Override
	public String getUdpHost() {
		return "voiceudp.service.example";
	}

	@Override
	public int getUdpPort() {
		return 6688;
	}

	@Override
	public String getUploadFileUrl() {
		return "https://upfile.service.example/uploadFile";
	}

	@Override
	public String getSpeechDiscernUrl() {
		return "https://upfile.service.example/speechDiscern";
	}

	@Override
	public String getAppInfoUrl() {
		return "https://sdkconf.service.example/speech/config/appInfo";
	}

	@Override
	public String getIndexUrl() {
		return "https://voice.service.example/index";
	}

	@Override
	public String getBotH5Url() {
		return "https://botserverh5.service.example/index.html";
	}
}
