/*
 * Supplies fixed test values for every ServerConfig getter. It keeps ProductionConfig's UDP port
 * and its upload, speech and app-info URLs, but uses a different UDP host, index page and bot
 * page. Pass an instance to ConfigManager.setDelegate to route calls here.
 */
package com.quadatra.voice.lib.config;

/**
 * @description 配置ServerConfig的实现类
 */
public class TestConfig implements ServerConfig {
	@Override
	public String getUdpHost() {
		return "testudp.service.example";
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
		return "http://203.0.113.10:8555/index";
	}

	@Override
	public String getBotH5Url() {
		return "http://wxqas.testsite.example/tobot/test.html";
	}
}
