/*
 * Mutable state of one device connection. The channel, session id and parameter map are fixed at
 * construction. The ip, port, the address bound at login, the crw node last recorded and the time
 * of last activity can change later.
 */
package com.syviren.com.session;

import io.netty.channel.Channel;

import java.util.Map;

/**
 * 设备会话
 */
public class Session {
	private final Channel channel;
	private final String sessionId;
	/**
	 * The map passed in is stored by reference, so later changes by the caller are visible here.
	 */
	private final Map<String, String> params;
	private String ip;
	private int port;
	// 终端地址，登录前为空串
	private String addr = "";
	// 最后通讯的crw节点
	private String crwNo;
	/**
	 * Set when the session is created; setLastTime moves it to the current clock.
	 */
	private long lastTime = System.currentTimeMillis();

	public Session(Channel channel, String sessionId, Map<String, String> params) {
		this.channel = channel;
		this.sessionId = sessionId;
		this.params = params;
	}

	public Channel getChannel() {
		return channel;
	}

	public String getSessionId() {
		return sessionId;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getCrwNo() {
		return crwNo;
	}

	public void setCrwNo(String crwNo) {
		this.crwNo = crwNo;
	}

	/**
	 * Takes no argument and always stamps the current time.
	 */
	public void setLastTime() {
		this.lastTime = System.currentTimeMillis();
	}
}
