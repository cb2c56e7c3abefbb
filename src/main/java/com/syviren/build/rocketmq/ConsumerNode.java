/*
 * Subscribes this node to topic ws_node and receives only messages tagged with its own node name,
 * then routes each JSON body to a processor bean chosen by its cmd. run builds the consumer once
 * the application has started, using the node name as both the group and the tag filter. The
 * listener passes every message of a batch to process and acknowledges the whole batch. A failure
 * in parsing or in a processor is logged per message and does not cause redelivery. shutdown stops
 * the consumer when the context closes.
 */
package com.syviren.build.rocketmq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.config.InstanceIdConfig;

import java.util.Map;

import javax.annotation.PreDestroy;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * 订阅 ws_node 中以本节点名为tag的消息，按cmd交给 subscribeCmd+命令号 的处理bean
 */
@Component
public class ConsumerNode implements ApplicationRunner {
	private static final Logger logger = LoggerFactory.getLogger(ConsumerNode.class);
	@Value("${rocketmq.name-server}")
	private String nameServer;
	@Value("${spring.application.name}")
	private String serviceName;
	@Autowired
	InstanceIdConfig instanceIdConfig;
	// key:bean name
	@Autowired
	Map<String, IMessageProcessorCmd> processors;

	/**
	 * Null until run executes, which is why shutdown checks for null.
	 */
	private DefaultMQPushConsumer consumer;

	@Override
	public void run(ApplicationArguments args) throws Exception {
		// For example, service inhe-iot-com with instance id test gives inhe-iot-com_test.
		// ProducerNode uses this same name as its group.
		String node = serviceName + "_" + instanceIdConfig.getInstanceId();
		consumer = new DefaultMQPushConsumer(node);
		consumer.setNamesrvAddr(nameServer);
		// The tag expression is the node name, so messages tagged for other nodes are not
		// delivered here.
		consumer.subscribe("ws_node", node);
		consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
			for (MessageExt msg : msgs) {
				process(msg);
			}
			// Success is returned even when process has logged a failure, so a failed message is
			// not consumed again.
			return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
		});
		consumer.start();
	}

	private void process(MessageExt msg) {
		try {
			// The body bytes are decoded with the platform default charset.
			JSONObject body = JSON.parseObject(new String(msg.getBody()));
			String cmd = body.getString("cmd");
			// The first character of cmd is dropped, so cmd $00B3 looks up bean subscribeCmd00B3.
			// A null or empty cmd throws here, and the catch below logs it.
			IMessageProcessorCmd processor = processors.get("subscribeCmd" + cmd.substring(1));
			if (processor == null) {
				logger.error("unknown cmd: " + cmd);
				return;
			}
			// The String the processor returns is not used.
			processor.process(body);
		} catch (Exception e) {
			logger.error("consume fail: " + msg.getMsgId(), e);
		}
	}

	@PreDestroy
	public void shutdown() {
		if (consumer != null) {
			consumer.shutdown();
		}
	}
}
