/*
 * Publishes a "$0052" event, a device address, event type and data in a signed JSON envelope, to
 * every tag in the configured comma-separated target string on the "ws_node" topic. send builds
 * the envelope, and sendToCenter fans it out to each target. The parsed target array is kept in a
 * field, built on the first call that sees a non-blank config, and reused afterwards. A failure on
 * one target does not stop the rest, but after the loop it raises an exception that send catches
 * and only logs.
 */
package com.syviren.com.send;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.config.InstanceIdConfig;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.com.socket.ComParams;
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
public class SendCmd0052 {
    private static final Log logger = LogFactory.getLog(SendCmd0052.class);

    @Autowired
    ProducerNode producerNode;
    @Autowired
    InstanceIdConfig instanceIdConfig;
    @Value("${spring.application.name}")
    private String serviceName;
    @Autowired
    ComParams comParams;

    /**
     * Cached split of comParams.getTarget(); while it stays null, because the config is blank,
     * sendToCenter publishes nothing.
     */
    String[] targetList = null;

    protected void send(String addr, Integer eventType, String data) {
        try {
            JSONObject _0052 = new JSONObject();
            _0052.put("cmd", "$0052");
            _0052.put("source", serviceName + "_" + instanceIdConfig.getInstanceId());
            JSONObject content = new JSONObject();
            content.put("dev", addr);
            content.put("type", eventType);
            content.put("data", data);
            _0052.put("content", content);
            _0052.put("timestamp", System.currentTimeMillis());
            // MD5 over the envelope text without the sign key, which is added only after hashing.
            _0052.put("sign", DigestUtils.md5Hex(_0052.toString()));
            sendToCenter(_0052.toString());
        } catch (Exception e) {
            logger.error("send 0052 fail." , e);
        }
    }

    private void sendToCenter(String body) throws Exception {
        logger.debug(body);

        // Targets come from the comma-separated config value and are parsed once
        if (targetList == null && StringUtils.isNotBlank(comParams.getTarget())){
            // Once set, the array is never rebuilt, so a target value changed later is not picked
            // up.
            targetList = comParams.getTarget().split(",");
        }
        if (targetList == null) return;

        // Starts true and is only ever cleared, so one non-OK status fails the whole call. For
        // example, with targets "a,b" where b fails, both are still sent and the exception is
        // thrown after the loop.
        boolean sent = true;
        for (String target: targetList){
            // Blank entries, such as the middle one in "a,,b", are skipped; non-blank entries are
            // used as the tag without trimming.
            if(StringUtils.isBlank(target.trim())) continue;
            Message msg_obj = new Message("ws_node", target, CodeUtil.getMqCode(), body.getBytes());
            SendResult result = producerNode.send(msg_obj);

            if(!result.getSendStatus().equals(SendStatus.SEND_OK)){
                sent = false;
            }
        }
        if(!sent){
            throw new InheExceptionBase(ErrCode.CRW_MQ_SEND, ":0052");
        }
    }
}
