/*
 * Helpers that build messages and replies and classify the replies of a cluster call. emptyMsg
 * creates an SMessage whose header is both stored under MessageHeader.ID and kept as headerRef.
 * errorRsp and successRsp wrap results in MessageErrRsp or MessageRsp. Every reply check goes
 * through isErrorRsp. actionFromMsg and actionFromHeader map a received action back to the locally
 * registered instance through HandlerRegistry.
 */
package com.lanbelor.jgroups.intergation.util;

import com.lanbelor.jgroups.intergation.cluster.handler.HandlerBase;
import com.lanbelor.jgroups.intergation.cluster.handler.HandlerRegistry;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageAction;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageErrRsp;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageHeader;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageRsp;
import com.lanbelor.jgroups.intergation.cluster.msg.SMessage;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;

public class GroupUtil {

    private static Logger sysLog = LogManager.getLogger(GroupUtil.class.getName());

    public static SMessage emptyMsg(MessageAction action) throws Exception {
        if (action == null) {
            throw new Exception("action==null");
        }
        // Destination, source and object payload all start out null; callers fill the buffer
        // later, for example through SMessage.setObjBuffer.
        SMessage msg = new SMessage(null, null, null);
        MessageHeader header = new MessageHeader(action);
        msg.putHeader(MessageHeader.ID, header); // put msgHeader to message
        // Uses the same instance as the stored header, so setObjBuffer updates the header that is
        // actually sent.
        msg.setHeaderRef(header);
        return msg;
    }

    public static MessageErrRsp errorRsp(MessageAction action, Throwable th) {
        // The throwable travels as the header value and the response object stays null.
        return new MessageErrRsp(new MessageHeader(action, th), null);
    }

    public static MessageErrRsp errorRsp(String err) {
        return errorRsp(new Exception(err));
    }

    public static MessageErrRsp errorRsp(Throwable th) {
        return new MessageErrRsp(new MessageHeader(null, th), null);
    }

    public static MessageRsp successRsp(MessageAction action, Object headerObj, Object msgObj) {
        return new MessageRsp(new MessageHeader(action, headerObj), msgObj);
    }

    public static MessageRsp successRsp(MessageAction action, Object msgObj) {
        return successRsp(action, null, msgObj);
    }

    /**
     * Returns the Rsp of the passed list for the destination. If it is missing,
     * an error response or no answer was received, an exception is thrown.
     */
    public static Rsp<?> checkRspForDst(RspList<?> rspList, Address dest) throws Exception {
        // rspForDst throws only for a null list. A missing entry comes back as null, which
        // isErrorRsp counts as an error and so causes the throw.
        Rsp<?> rsp = rspForDst(rspList, dest);
        if (isErrorRsp(rsp)) {
            throw new Exception("received ERRROR RSP from '" + dest + ", rsp :" + rsp);
        }
        return rsp;
    }

    /**
     * Same test as checkRspForDst, but returns false instead of throwing; a null list still
     * throws.
     */
    public static boolean isSuccessRspForDst(RspList<?> rspList, Address dest) throws Exception {
        Rsp<?> rsp = rspForDst(rspList, dest);
        if (isErrorRsp(rsp)) {
            return false;
        }
        return true;
    }

    /**
     * Get RspObject for specific destination from a RspList
     *
     * @return RspObject of destination
     * @throws Exception if the RspList is null
     */
    public static Rsp<?> rspForDst(RspList<?> rspList, Address dst) throws Exception {
        if (rspList == null) {
            throw new Exception("SGHandlerBase getRspForDst RspList == NULL");
        }
        // Returns null when dst has no entry.
        return rspList.get(dst);
    }

    /**
     * Keeps one side of isErrorRsp: success=true keeps non-errors, success=false keeps errors.
     * Example: with A answering a MessageRsp and B suspected, success=false gives [B]. A null
     * rspList throws NullPointerException.
     */
    public static ArrayList<Rsp<?>> splitRspList(RspList<?> rspList, boolean success) {
        ArrayList<Rsp<?>> listRsps = new ArrayList<Rsp<?>>();
        Iterator<?> it = rspList.keySet().iterator();
        while (it.hasNext()) {
            Rsp<?> rsp = rspList.get(it.next());
            boolean isError = isErrorRsp(rsp);
            if (success && !isError) {
                listRsps.add(rsp);
            } else if (!success && isError) {
                listRsps.add(rsp);
            }
        }
        return listRsps;
    }

    public static boolean isSuccesRsp(Rsp<?> rsp) {
        return !isErrorRsp(rsp);
    }

    public static boolean isErrorRsp(Rsp<?> rsp) {
        // The null check comes first so the later calls never see null. A received MessageRsp
        // counts as success; a MessageErrRsp or any Throwable value counts as an error, as do
        // suspected or unanswered members.
        if (rsp == null || rsp.wasSuspected() || !rsp.wasReceived() || rsp.getValue() instanceof MessageErrRsp
                || rsp.getValue() instanceof Throwable) {
            return true;
        }
        return false;
    }

    public static MessageHeader headerFromMsg(Message msg) {
        // Returns null when the message has no header under ID.
        return (MessageHeader) msg.getHeader(MessageHeader.ID);
    }

    public static MessageAction actionFromMsg(Message msg) throws Exception {
        MessageHeader header = (MessageHeader) msg.getHeader(MessageHeader.ID);
        if (header == null) {
            throw new Exception(" msgHeader is null ");
        }
        if (sysLog.isDebugEnabled()) {
            sysLog.debug("getActionForMsg, found header " + header);
        }
        return actionFromHeader(header);
    }

    public static MessageAction actionFromHeader(MessageHeader header) throws Exception {
        if (header == null) {
            throw new Exception(" msgHeader is null ");
        }
        if (header.getAction() == null) {
            throw new Exception(" action of header is null ");
        }
        // The lookup goes by handler name and then by action string. It returns the registered
        // local instance rather than the deserialized copy, because only the local instance holds
        // the transient callback.
        HandlerBase handler = HandlerRegistry.getInstance().getHandler(header.getAction().getHandlerName());
        if (sysLog.isDebugEnabled()) {
            sysLog.debug("getActionForMsg found handler '" + handler + "'");
        }
        if (handler == null) {
            throw new Exception(" msgHandler '" + header.getAction().getHandlerName()
                    + "' NOT found in SGroupMsgHandlerRegistry");
        }
        if (sysLog.isDebugEnabled()) {
            sysLog.debug("getActionForMsg found action '" + header.getAction().getActionStr() + "'");
        }
        MessageAction action = handler.getAction(header.getAction().getActionStr());
        if (action == null) {
            throw new Exception("NO SGroupMsgAction found for actionStr :" + header.getAction().getActionStr());
        }
        return action;
    }

}
