/*
 * Keeps track of connected devices in two concurrent maps. The first is keyed by Netty channel id
 * and filled by createSession. The second is keyed by device address and filled only when a type 0
 * packet arrives on a session whose current address is not already a key. receiveDeviceData parses
 * each packet with a protocol class picked from the "devp" parameter, then either answers on the
 * same channel or forwards it through SendCmdProxy. receiveCrwData and exec write data the other
 * way, to the device. A session must exist before receiveDeviceData or exec is called, and
 * removeSession drops it from both maps.
 */
package com.syviren.com.session;

import com.syviren.build.exception.InheExceptionBase;
import com.syviren.com.protocol.IProtocol;
import com.syviren.com.protocol.Protocol376_1;
import com.syviren.com.protocol.Protocol645Gprs;
import com.syviren.com.protocol.ProtocolDlmsGprs;
import com.syviren.com.protocol.ProtocolDlmsZtXmlU2;
import com.syviren.com.protocol.ProtocolInheCollector;
import com.syviren.com.protocol.ProtocolModbus;
import com.syviren.com.send.SendCmdProxy;
import com.syviren.exception.ErrCode;
import com.syviren.utils.StringUtil;
import com.syviren.utils.ZipUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SessionManager {
	private final Logger logger = LoggerFactory.getLogger(SessionManager.class);
	// key:channel id; value:session
	private final Map<String, Session> onlineSessions = new ConcurrentHashMap<String, Session>();
	// key:addr; value:session
	private final Map<String, Session> addrSessions = new ConcurrentHashMap<String, Session>();
	
	@Autowired
	SendCmdProxy sendCmdProxy;
	
	/**
	 * add session
	 * @param channel
	 * @param params ip port devp
	 */
	public void createSession(Channel channel, Map<String, String> params){
		// The long text of the channel id is the key, and ComHandler computes the same value to
		// look sessions up.
		String sessionId  = channel.id().asLongText();
		
		// A duplicate id is rejected with an exception rather than replacing the live session.
		if(onlineSessions.containsKey(sessionId)){
			throw new InheExceptionBase(ErrCode.COM_SESSION_EXITS, "session is exists.");
		}
		
		Session session = new Session(channel, sessionId, params);
		// When the remote address is null, ip and port come from the params map instead, and
		// parseInt throws if "port" is missing or not numeric.
		InetSocketAddress ipSocket = (InetSocketAddress)channel.remoteAddress();
		if(null != ipSocket){
			session.setIp(ipSocket.getAddress().getHostAddress());
			session.setPort(ipSocket.getPort());
		} else {
			session.setIp(params.get("ip"));
			session.setPort(Integer.parseInt(params.get("port")));
		}
		
		// putIfAbsent keeps the first session if two creations get past the containsKey check at
		// the same time.
		this.onlineSessions.putIfAbsent(sessionId, session);
	
		String type = session.getParams().get("type");
		// When the "type" parameter is "3", send00B2 is called as soon as the session exists, with
		// empty data and an empty crw number.
		if("3".equals(type)){
			sendCmdProxy.send00B2(session.getSessionId(), session.getParams().get("dev"), "", "");
		}
		
		String ip_port = session.getIp() + ":" + session.getPort();
		logger.debug("create success: " + sessionId + "->" + ip_port);
	}
	
	/**
	 * remove session
	 * @param sessionId
	 */
	public void removeSession(String sessionId) {
		try {
			if(!onlineSessions.containsKey(sessionId)) {
				return;
			}
			//close socket
			Session session = onlineSessions.get(sessionId);
			// The channel is closed only if it is still active, but removal from the maps goes
			// ahead either way.
			if (session.getChannel().isActive()) {
				session.getChannel().close();
			}
			//remove session
			onlineSessions.remove(sessionId);
			if(addrSessions.containsKey(session.getAddr())) {
				// The two-argument remove drops the address entry only while it still points to
				// this session, so a newer session already indexed under the same address is kept.
				addrSessions.remove(session.getAddr(), session);
			}
			String ip_port = session.getIp() + ":" + session.getPort();
			logger.debug("remove session success:" + sessionId + "->" + ip_port);
		} catch (Exception e) {
			// Failures are logged and swallowed, so callers such as ComHandler.handlerRemoved
			// never see them.
			logger.error("remove session fail",  e);
		}
	}
	
	/**
	 * receive data from device
	 * @param sessionId
	 * @param data
	 */
	public void receiveDeviceData(String sessionId, String data){
		if(!onlineSessions.containsKey(sessionId)) {
			throw new InheExceptionBase(ErrCode.COM_SESSION_NULL, "can not find session." + sessionId + "[000000000000->R]:" + data);
		}
		
		Session session = onlineSessions.get(sessionId);
		// The last-activity time is refreshed before parsing, so a packet that later fails to
		// parse still counts as activity.
		session.setLastTime();
		logger.debug(sessionId + "[" + session.getAddr() + "->R]:" + data);
		
		IProtocol protocol = null;
		// An unlisted or missing devp throws. For example, devp "9" selects ProtocolModbus and
		// "13" selects Protocol645Gprs.
		String devp = session.getParams().get("devp");
		if("3".equals(devp)) {
			protocol = new Protocol376_1(data);
		}else if("4".equals(devp)) {
			protocol = new ProtocolDlmsGprs(data);
		}else if("5".equals(devp)) {
			protocol = new ProtocolInheCollector(data);
		}else if("8".equals(devp)) {
			protocol = new ProtocolDlmsZtXmlU2(data);
		}else if("9".equals(devp)) {
			protocol = new ProtocolModbus(data);
		}else if("13".equals(devp)) {
			protocol = new Protocol645Gprs(data);
		}else {
			throw new InheExceptionBase(ErrCode.CRW_DEV_UNKNOW_PROTOCOL, "unable to resolve the protocol.");
		}
		
		// 按报文类型分发
		if(protocol.getType() ==  -1) {
			throw new InheExceptionBase(ErrCode.CRW_3761_UNKNOW_TYPE, "unknown packet type.");
		}
		else if(protocol.getType() ==  0) {
			// The address is recorded only on the first type 0 packet that finds the current
			// address unindexed, and later packets do not re-key the session.
			if(!this.addrSessions.containsKey(session.getAddr())) {
				session.setAddr(protocol.getAddr());
				this.addrSessions.put(protocol.getAddr(), session);
			}
		
			if(StringUtils.isNotBlank(protocol.replyHeartBeat()))  {
				sendToDevice(session, protocol.replyHeartBeat());
			}
		}
		else if(protocol.getType() ==  1) {
			sendToDevice(session, protocol.replyHeartBeat());
		}
		else if(protocol.getType() ==  2) {
			// Type 2 packets are forwarded unchanged, tagged with the session's address and the
			// "dev" parameter.
			sendCmdProxy.send00B0(session.getAddr(), session.getParams().get("dev"), data);
		}
		else if(protocol.getType() ==  98) {
			sendCmdProxy.send00B2(session.getSessionId(), session.getParams().get("dev"), data, session.getCrwNo());
		}
		else if(protocol.getType() ==  99) {
			// The crw number is set only by receiveCrwData, so a type 99 packet fails until that
			// has run at least once for this session.
			if(StringUtils.isBlank(session.getCrwNo())) {
				throw new InheExceptionBase(ErrCode.COM_CRW_OFFLINE, "crw is null.");
			}
			sendCmdProxy.send00B4(session.getAddr(), data, session.getCrwNo());
		}
	}
	
	/**
	 * receive data from crw
	 * @param addr
	 * @param data
	 */
	public void receiveCrwData(String addr, String data, String source){
		// Only sessions indexed by address at the type 0 step can be reached here.
		if(!addrSessions.containsKey(addr)) {
			throw new InheExceptionBase(ErrCode.COM_SESSION_NULL, "can not find session.");
		}
		
		Session session = addrSessions.get(addr);
		// The source is stored as the crw number so that later type 98 and 99 packets from the
		// device are routed back to it.
		session.setCrwNo(source);
		sendToDevice(session, data);
	}
	
	/**
	 * The message is a hex string, turned into bytes and copied into a new buffer. An inactive
	 * channel raises COM_DEV_OFFLINE instead of writing.
	 */
	private void sendToDevice(Session session, String message){
		if (!session.getChannel().isActive()) {
			throw new InheExceptionBase(ErrCode.COM_DEV_OFFLINE, "terminal is offline.");
		}
		ByteBuf resp = Unpooled.copiedBuffer(StringUtil.hexStringToBytes(message, 0));
		session.getChannel().writeAndFlush(resp);
		logger.debug(session.getSessionId() + "[" + session.getAddr() + "->S]:" + message);
	}
	
	public boolean exists(String sessionId) {
		return onlineSessions.containsKey(sessionId);
	}
	
	public List<String> getOnlineDevices(String port, String ip){
		List<String> result = new ArrayList<String>();
		
		Iterator<Map.Entry<String, Session>> entries = onlineSessions.entrySet().iterator();  
        while (entries.hasNext()) {  
            Map.Entry<String, Session> entry = entries.next();  
            Session session = entry.getValue();
            
            if(StringUtils.isBlank(port) || session.getParams().get("port").equals(port)) {
            	if(StringUtils.isBlank(ip) 
						|| (session.getIp() + ":" + session.getPort()).contains(ip) 
						|| session.getSessionId().equals(ip) 
						|| session.getAddr().contains(ip)) {
            		result.add(session.getSessionId() + "/" + session.getAddr() + "(" + session.getIp() + ":" + session.getPort() + ")");
                }
			}
        }
        
		return result;
	}
	
	public String getOnlineDevices(){
		// Only address-indexed sessions appear, joined with commas in the map's iteration order
		// and then gzipped.
		String result = String.join(",", addrSessions.keySet());
        result = ZipUtil.gzip(result);
		return result;
	}
	
	public Session getDevInfo(String sessionId){
		return onlineSessions.get(sessionId);
	}
	
	/**
	 * exec cmd
	 * @param sessionId
	 * @param packet
	 * @return
	 */
	public String exec(String sessionId, String packet) {
		if(!onlineSessions.containsKey(sessionId)) {
			throw new InheExceptionBase(ErrCode.COM_SESSION_NULL, "can not find session.");
		}
		
		Session session = onlineSessions.get(sessionId);
		// The returned value is the packet that was sent, not any reply from the device.
		sendToDevice(session, packet);
		
		return packet;
	}

}
