/*
 * Serves server settings through one lazily created, double-checked singleton that forwards each
 * ServerConfig getter to a delegate, such as ProductionConfig or TestConfig. The delegate must be
 * passed to setDelegate before any forwarded getter is called. The three ASR getters return fixed
 * values and never touch the delegate.
 */
package com.quadatra.voice.lib.config;

/**
 * @description 配置管理
 */
public class ConfigManager implements ServerConfig {

	private static ConfigManager instance = null;
	private ServerConfig delegate;

	public static ConfigManager getInstance() {
		if (null == instance) {
			synchronized (ConfigManager.class) {
				if (null == instance) {
					instance = new ConfigManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Replaces the delegate for all later forwarded calls. Calls already made are not affected.
	 */
	public void setDelegate(ServerConfig delegate) {
		this.delegate = delegate;
	}

	private ConfigManager() {

	}

	@Override
	public String getUdpHost() {
		return delegate.getUdpHost();
	}

	@Override
	public int getUdpPort() {
		return delegate.getUdpPort();
	}

	@Override
	public String getUploadFileUrl() {
		return delegate.getUploadFileUrl();
	}

	@Override
	public String getSpeechDiscernUrl() {
		return delegate.getSpeechDiscernUrl();
	}

	@Override
	public String getAppInfoUrl() {
		return delegate.getAppInfoUrl();
	}

	@Override
	public String getIndexUrl() {
		return delegate.getIndexUrl();
	}

	@Override
	public String getBotH5Url() {
		return delegate.getBotH5Url();
	}

	public String getAsrUrl() {
		return "http://vop.baidu.com/open/asr";
	}

	public String getAsrProductId() {
		return "100006";
	}

	public String getAsrParam() {
		return "250";
	}
}
