/*
 * Exposes the eureka.instance.instance-id property, which ConsumerNode and ProducerNode join to
 * the service name to form this node's name.
 */
package com.syviren.build.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 本节点在Eureka中注册的实例id
 */
@Component
public class InstanceIdConfig {
	@Value("${eureka.instance.instance-id}")
	private String instanceId;

	public String getInstanceId() {
		return instanceId;
	}
}
