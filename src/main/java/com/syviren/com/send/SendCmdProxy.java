/*
 * Exposes the package's protected send methods as public entry points. Each one forwards its
 * arguments unchanged to a single injected sender component and returns nothing. Failures inside a
 * sender's try block are logged there and not reported back.
 */
package com.syviren.com.send;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SendCmdProxy
{
    @Autowired SendCmd00B0 sendCmd00B0;
    @Autowired SendCmd00B2 sendCmd00B2;
    @Autowired SendCmd00B4 sendCmd00B4;
    @Autowired SendCmd0051 sendCmd0051;
    @Autowired SendCmd0052 sendCmd0052;

    public void send00B0(String addr, String dev, String data){
        sendCmd00B0.send(addr, dev, data);
    }

    public void send00B2(String sid, String dev, String data,String tag){
        sendCmd00B2.send(sid, dev, data, tag);
    }

    public void send00B4(String addr,String data ,String tag){
        sendCmd00B4.send(addr, data, tag);
    }

    /**
     * target must be non-null, because SendCmd0051.send calls trim() on it before its try block.
     */
    public void send0051(String ziplist, String target){
        sendCmd0051.send(ziplist, target);
    }

    public void send0052(String addr,Integer eventType,String data){
        sendCmd0052.send(addr, eventType, data);
    }
}
