/*
 * Publishes a "$0051" command carrying a caller-supplied content string to one RocketMQ tag on the
 * "ws_node" topic. send builds a JSON envelope that names this service instance as the source and
 * signs it with an MD5 of its own text. It then passes the text to sendToCenter, which publishes
 * it and turns any non-OK status into an exception. Both thrown errors and non-OK statuses end in
 * send's catch block and are only logged, so callers get no result.
 */
package com.syviren.com.send;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.config.InstanceIdConfig;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.exception.ErrCode;
import com.syviren.utils.CodeUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SendCmd0051 {
    private static final Log logger = LogFactory.getLog(SendCmd0051.class);

    @Autowired
    ProducerNode producerNode;
    @Autowired
    InstanceIdConfig instanceIdConfig;
    @Value("${spring.application.name}")
    private String serviceName;

    /**
     * target must be non-null, because trim() runs before the try block; a whitespace-only target
     * returns here without publishing.
     */
    protected void send(String ziplist, String target) {
        if (StringUtils.isBlank(target.trim())) {
            return;
        }
        try {
            JSONObject _0051 = new JSONObject();
            _0051.put("cmd", "$0051");
            _0051.put("source", serviceName + "_" + instanceIdConfig.getInstanceId());
            _0051.put("content", ziplist);
            _0051.put("timestamp", System.currentTimeMillis());
            // The digest covers the JSON text built so far (cmd, source, content and timestamp),
            // since sign is put in only after hashing.
            _0051.put("sign", DigestUtils.md5Hex(_0051.toString()));
            sendToCenter(_0051.toString(), target);
        } catch (Exception e) {
            logger.error("send 0051 fail.", e);
        }
    }

    private void sendToCenter(String body, String target) throws Exception {
        logger.debug(body);

        // Topic "ws_node", tag = target, key from CodeUtil.getMqCode(); getBytes() encodes the
        // body with the platform default charset.
        Message msg_obj = new Message("ws_node", target, CodeUtil.getMqCode(), body.getBytes());
        SendResult result = producerNode.send(msg_obj);

        // The exception thrown here propagates to send's catch, where it is logged with the
        // ":0051" detail.
        if(!result.getSendStatus().equals(SendStatus.SEND_OK)){
            throw new InheExceptionBase(ErrCode.CRW_MQ_SEND, ":0051");
        }
    }
}
