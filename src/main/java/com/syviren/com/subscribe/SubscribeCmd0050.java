/*
 * Handles an incoming 0050 command by replying with the list of currently online devices. process
 * drops messages more than ten minutes old, reads the online device list from SessionManager, and
 * passes it with the message's source to SendCmdProxy.send0051.
 */
package com.syviren.com.subscribe;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.com.send.SendCmdProxy;
import com.syviren.com.session.SessionManager;
import com.syviren.exception.ErrCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd0050 implements IMessageProcessorCmd {

	private static final Logger logger = LoggerFactory.getLogger(SubscribeCmd0050.class);

	@Autowired
	SessionManager sessionManager;

	@Autowired
	SendCmdProxy sendCmdProxy;

	@Override
	public String process(JSONObject msgBody) {
		logger.debug(msgBody.toString());

		try {
			
			// 600000 ms is ten minutes; for example, a message stamped 700000 ms ago throws here
			// and nothing is sent.
			if((System.currentTimeMillis() - msgBody.getLong("timestamp")) > 600000l){
				throw new InheExceptionBase(ErrCode.COM_CMD_TIMEOUT, "timeout.");
			}

			// source:source platform
			String source = msgBody.getString("source");
			String ziplist = sessionManager.getOnlineDevices();
			sendCmdProxy.send0051(ziplist, source);

		} catch (Exception e) {
			// Every failure, the timeout included, is only logged, so the caller never sees an
			// exception and always gets an empty string.
			logger.error("0050:" + e.toString(), e);
		}

		return "";
	}

}
