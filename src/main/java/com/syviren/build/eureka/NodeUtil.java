/*
 * Lists the instances of a service that the discovery client reports, as node names of the form
 * service_instanceId. ConsumerNode builds its own tag in the same shape.
 */
package com.syviren.build.eureka;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.stereotype.Component;

/**
 * 在线节点，节点名为 服务名_实例id
 */
@Component
public class NodeUtil {
	@Autowired
	DiscoveryClient discoveryClient;

	/**
	 * Names keep the discovery client's order. For example, service inhe-iot-crw with instance id
	 * 7 gives inhe-iot-crw_7.
	 */
	public List<String> getNodeList(String service) {
		List<String> result = new ArrayList<String>();
		for (ServiceInstance instance : discoveryClient.getInstances(service)) {
			result.add(service + "_" + instance.getInstanceId());
		}
		return result;
	}
}
