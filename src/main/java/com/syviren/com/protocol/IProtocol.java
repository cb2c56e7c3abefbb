package com.syviren.com.protocol;

/**
 * 
 * 协议接口
 *
 */
public interface IProtocol {
    /**
     * 判断协议数据类型
     * 
     * @return protocolType id
     *         0：请求地址 1：请求命令 99：透传报警数据 -1：未知数据
     */
    Integer getType();

    /**
     * 获取终端地址
     * 
     * @return addr
     */
    String getAddr();

    /**
     * 
     * 生成心跳包
     * 
     * @return 心跳回复报文
     */
    String replyHeartBeat();

    /**
     * 请求命令
     * 
     * @return 是否请求命令
     */
    Boolean requestCmd();

}
