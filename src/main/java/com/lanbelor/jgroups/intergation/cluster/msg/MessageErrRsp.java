/*
 * Marks a reply as failed: GroupUtil.isErrorRsp counts any reply of this type as an error.
 * toString prefixes the base text with "Error-".
 */
package com.lanbelor.jgroups.intergation.cluster.msg;

public class MessageErrRsp extends MessageRsp {

    private static final long serialVersionUID = -9079156066032449073L;

    public MessageErrRsp(MessageHeader header, Object rspObj) {
        super(header, rspObj);
    }

    public MessageErrRsp(MessageHeader header) {
        super(header);
    }

    @Override
    public String toString() {
        return "Error-" + super.toString();
    }
}
