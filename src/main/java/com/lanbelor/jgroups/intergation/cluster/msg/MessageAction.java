/*
 * Describes one message action: a handler type name, an action string and a serializer type id,
 * which are serialized with the message header, plus a callback that stays only on the local node.
 * The constructor registers the action with its handler, so a receiver can later look it up by
 * handler name and action string.
 */
package com.lanbelor.jgroups.intergation.cluster.msg;

import com.lanbelor.jgroups.intergation.cluster.handler.HandlerBase;

import java.io.Serializable;

public class MessageAction implements Serializable {

    private static final long serialVersionUID = -4696850900632250190L;
    private String actionStr = null;
    private String handlerName = null;
    private int serializerType = 0;
    /**
     * Transient, so a deserialized action arrives with a null callback. Receivers must resolve the
     * locally registered instance to reach the callback.
     */
    private transient MessageCallBack handlerCallBack = null;

    public MessageCallBack getHandleCallBack() {
        return handlerCallBack;
    }

    public MessageAction(HandlerBase handler, String actionStr, int serializerType,
            MessageCallBack handlerCallBack) {
        handlerName = handler.getHandlerType();
        this.serializerType = serializerType;
        this.actionStr = actionStr;
        this.handlerCallBack = handlerCallBack;
        // Registration comes last in the constructor, so the handler is given an action whose
        // fields are already set.
        handler.addAction(this);
    }

    public String getActionStr() {
        return actionStr;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public int getSerializerType() {
        return serializerType;
    }

    @Override
    public String toString() {
        return "*** MessageAction: handlerName= " + handlerName + ", action= " + this.actionStr + "*";
    }

}
