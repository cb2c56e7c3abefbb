/*
 * Handler for one platform command. ConsumerNode looks it up under bean name subscribeCmd plus the
 * cmd without its first character.
 */
package com.syviren.build.rocketmq;

import com.alibaba.fastjson.JSONObject;

/**
 * 命令处理，bean名为 subscribeCmd + 命令号
 */
public interface IMessageProcessorCmd {
	String process(JSONObject msgBody);
}
