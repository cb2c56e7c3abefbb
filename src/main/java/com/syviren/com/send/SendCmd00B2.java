/*
 * Publishes a "$00B2" command, a sid, device and data wrapped in a JSON envelope signed with an
 * MD5 of its own text, to a caller-chosen tag on the "ws_node" topic. Building, publishing and the
 * status check share one try block. A thrown send error and a non-OK status therefore both end in
 * the same catch and are only logged, so the caller learns nothing of the outcome.
 */
package com.syviren.com.send;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.config.InstanceIdConfig;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.exception.ErrCode;
import com.syviren.utils.CodeUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SendCmd00B2 {
    private static final Log logger = LogFactory.getLog(SendCmd00B2.class);

    @Autowired
    ProducerNode producerNode;
    @Autowired
    InstanceIdConfig instanceIdConfig;
    @Value("${spring.application.name}")
    private String serviceName;

    /**
     * tag picks the receiving consumer on "ws_node" and is passed through without any check before
     * publishing.
     */
    protected void send(String sid, String dev ,String data,String tag)
    {
        try {
            JSONObject _00b2 = new JSONObject();
            _00b2.put("cmd", "$00B2");
            _00b2.put("source", serviceName +"_"+ instanceIdConfig.getInstanceId());
            JSONObject content = new JSONObject();
            content.put("sid", sid);
            content.put("dev", dev);
            content.put("data", data);
            _00b2.put("content", content);
            _00b2.put("timestamp", System.currentTimeMillis());
            // The digest covers cmd, source, content and timestamp, because sign is added only
            // after hashing.
            _00b2.put("sign", DigestUtils.md5Hex(_00b2.toString()));
            logger.debug(_00b2);

            // Key from CodeUtil.getMqCode(); getBytes() encodes the body with the platform default
            // charset.
            Message msg_obj = new Message("ws_node", tag, CodeUtil.getMqCode(), _00b2.toString().getBytes());
            SendResult result = producerNode.send(msg_obj);

            if(!result.getSendStatus().equals(SendStatus.SEND_OK)
            ){
                // Caught just below and logged with the ":00B2" detail, never rethrown.
                throw new InheExceptionBase(ErrCode.CRW_MQ_SEND, ":00B2");
            }
        } catch (Exception e) {
            logger.error("send 00B2 fail." + e.toString(), e);
        }
    }
}
