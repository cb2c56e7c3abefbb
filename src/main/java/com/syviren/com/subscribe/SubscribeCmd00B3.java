/*
 * Handles an incoming 00B3 command that carries data for an address. process rejects messages more
 * than ten minutes old or without a content object, then hands content's addr and data, plus the
 * message source, to SessionManager.receiveCrwData.
 */
package com.syviren.com.subscribe;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.com.session.SessionManager;
import com.syviren.exception.ErrCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd00B3 implements IMessageProcessorCmd{
	
private static final Logger logger = LoggerFactory.getLogger(SubscribeCmd00B3.class);
	
	@Autowired
	SessionManager sessionManager;

	@Override
	public String process(JSONObject msgBody) {
		logger.debug(msgBody.toString());
		
		try{
			
			// Same ten-minute window as 0050. Age is now minus timestamp in milliseconds, so a
			// missing timestamp fails when the Long is unboxed and is caught below.
			if((System.currentTimeMillis() - msgBody.getLong("timestamp")) > 600000l){
				throw new InheExceptionBase(ErrCode.COM_CMD_TIMEOUT, "timeout.");
			}
			
			JSONObject content = msgBody.getJSONObject("content");
			
			if(content == null){
				throw new InheExceptionBase(ErrCode.COM_CMD_CONTENT_NULL, "content is null.");
			}
			
			String addr = content.getString("addr");
			String data = content.getString("data");
			
			//source:source platform
			String source = msgBody.getString("source");
			sessionManager.receiveCrwData(addr, data, source);
			
		}catch(Exception e){
			// The timeout, missing content and any other error are logged and swallowed, and the
			// method returns an empty string either way.
			logger.error("00B3:"+e.toString(), e);
		}
		
		return "";
	}

}
