/*
 * Binds the com.* configuration: an enabled flag, the comma-separated target list and one string
 * map per port. Spring fills the fields through the setters. Because ports starts as an empty
 * list, it stays empty rather than null when com.ports is absent.
 */
package com.syviren.com.socket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 通讯端口配置 com.*
 */
@Component
@ConfigurationProperties(prefix = "com")
public class ComParams {
	/**
	 * False unless com.enabled is set.
	 */
	private boolean enabled;
	// $0052 的接收节点，逗号分隔
	private String target;
	// 每个端口: id type port devp dev timeout active [boss worker backlog]
	private List<Map<String, String>> ports = new ArrayList<Map<String, String>>();

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public List<Map<String, String>> getPorts() {
		return ports;
	}

	public void setPorts(List<Map<String, String>> ports) {
		this.ports = ports;
	}
}
