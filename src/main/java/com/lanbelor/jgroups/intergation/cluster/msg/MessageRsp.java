/*
 * Reply object that a handler returns: a header, which can carry an action and a value, plus a
 * response object. Both fields are mutable and may be null. MessageErrRsp subclasses it to mark
 * failures, and GroupUtil tells the two apart by type.
 */
package com.lanbelor.jgroups.intergation.cluster.msg;

import java.io.Serializable;

public class MessageRsp implements Serializable {

    private static final long serialVersionUID = 1090531628107738295L;
    private MessageHeader header = null;
    private Object rspObj = null;

    public MessageRsp(MessageHeader header) {
        this.header = header;
    }

    public MessageRsp(MessageHeader header, Object rspObj) {
        this.header = header;
        this.rspObj = rspObj;
    }

    public MessageHeader getHeader() {
        return header;
    }

    public void setHeader(MessageHeader header) {
        this.header = header;
    }

    public Object getRspObj() {
        return rspObj;
    }

    public void setRspObj(Object rspObj) {
        this.rspObj = rspObj;
    }

    @Override
    public String toString() {
        return "*** MessageRsp: header= " + this.header + ", rspObj= " + this.rspObj + " *";
    }

}
