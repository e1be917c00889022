/*
 * Declares the same three callbacks as MessageCallBack, but the two interfaces are unrelated
 * types, so a class implementing one does not satisfy the other.
 */
package com.lanbelor.jgroups.intergation.cluster.msg;

import java.util.Vector;

import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.util.RspList;

public interface MessageCallBackExt {

    RspList errorSendMsg(Vector<Address> dests, SMessage smsg) throws Exception;

    MessageRsp receiveMsg(MessageHeader header, Message msg) throws Exception;

    MessageRsp errorReceiveMsg(Message msg, Throwable th) throws Exception;
}
