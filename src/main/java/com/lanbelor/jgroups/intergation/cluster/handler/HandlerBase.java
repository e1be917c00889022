/*
 * Holds a handler's type string and a map from action string to MessageAction, filled through
 * addAction and queried through getAction.
 */
package com.lanbelor.jgroups.intergation.cluster.handler;

import com.lanbelor.jgroups.intergation.cluster.msg.MessageAction;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class HandlerBase {
	
	private static Logger sysLog = LogManager.getLogger(HandlerBase.class.getName());
	
	private String handlerType = null;
	
	private HashMap<String, MessageAction> actions = new HashMap<String, MessageAction>();
	
	protected HandlerBase(String handlerType) {
		this.handlerType = handlerType;
	}

	public String getHandlerType() {
		return handlerType;
	}
	
	/**
	 * The first action registered under a given string wins; a later duplicate is only logged at
	 * info level and dropped.
	 */
	public void addAction(MessageAction action) {
		if (actions.containsKey(action.getActionStr())) {
			sysLog.info("Action already exists !! use OLD one !! :" + action.getActionStr());
		} else {
			actions.put(action.getActionStr(), action);
		}
	}
	
	public MessageAction getAction(String actionStr) {
		return actions.get(actionStr);
	}
	
}
