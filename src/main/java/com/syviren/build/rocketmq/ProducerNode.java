/*
 * Owns this node's RocketMQ producer. The producer is started right after injection, with the node
 * name service_instanceId as its group, and stopped when the context closes.
 */
package com.syviren.build.rocketmq;

import com.syviren.build.config.InstanceIdConfig;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 本节点的消息生产者，组名为节点名
 */
@Component
public class ProducerNode {
	@Value("${rocketmq.name-server}")
	private String nameServer;
	@Value("${spring.application.name}")
	private String serviceName;
	@Autowired
	InstanceIdConfig instanceIdConfig;

	private DefaultMQProducer producer;

	@PostConstruct
	public void start() throws MQClientException {
		producer = new DefaultMQProducer(serviceName + "_" + instanceIdConfig.getInstanceId());
		producer.setNamesrvAddr(nameServer);
		producer.start();
	}

	/**
	 * Usable only after start has run. The message goes straight to the producer, and any send
	 * failure reaches the caller.
	 */
	public SendResult send(Message msg) throws Exception {
		return producer.send(msg);
	}

	@PreDestroy
	public void shutdown() {
		producer.shutdown();
	}
}
