/*
 * Generic carrier for one chunk of audio of type T, plus its metadata: sequence number, sample
 * rate, channel, encode type, AMR level, a free-form context string, a timestamp and a power
 * value. It is a plain bean with no checks. Unset numeric fields stay at zero, and unset
 * references stay null.
 */
package com.norletix.audio.model;

/**
 * 音频数据
 * @param <T>
 */
public class AudioData<T> {

	
	private int num;	//序号
	
	private int sampleRate; //采样率
	
	private int channel;	//通道
	
	private byte voiceEncodeType;	//音频格式
	
	private int level;	//amr码率等级
	
	private T data;  //音频数据
	
	private String context; //自定义字段
	
	private long timeStamp; //时间戳
	
	private float agvPower;
	

	public AudioData() {
	
	}
	
	/**
	 * Sets only data and context; every numeric field remains 0 until its setter is called.
	 */
	public AudioData(T data, String context) {
		super();
		this.data = data;
		this.context = context;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String mContext) {
		this.context = mContext;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public byte getVoiceEncodeType() {
		return voiceEncodeType;
	}

	public void setVoiceEncodeType(byte voiceEncodeType) {
		this.voiceEncodeType = voiceEncodeType;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public float getAgvPower() {
		return agvPower;
	}

	public void setAgvPower(float agvPower) {
		this.agvPower = agvPower;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}
}
