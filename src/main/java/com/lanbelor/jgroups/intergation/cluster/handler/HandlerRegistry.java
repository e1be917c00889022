/*
 * Keeps a process-wide map from handler type to HandlerBase, reached through the static instance.
 * Registration, lookup and removal all lock the same map, so callers on different threads see one
 * consistent set. The handler's type string is the only key, so two handlers of one type cannot
 * coexist.
 */
package com.lanbelor.jgroups.intergation.cluster.handler;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HandlerRegistry {
	
	private static Logger sysLog = LogManager.getLogger(HandlerRegistry.class.getName());
	
	private static HandlerRegistry instance = new HandlerRegistry();
	
	private HashMap<String, HandlerBase> mapHandlerReg = new HashMap<String, HandlerBase>();
	
	public HandlerRegistry() {}
	
	public static HandlerRegistry getInstance() {
		return instance;
	}
	
	/**
	 * Stores the handler only if no handler of this type is present; otherwise the existing one
	 * stays. The argument is always returned, not the stored handler, so callers cannot tell from
	 * the result which one is live.
	 */
	public HandlerBase registerHandler(HandlerBase handler) {
		
		sysLog.info("registerHandler '" + handler + "'");
		
		synchronized (mapHandlerReg) {
			
			HandlerBase oldHandler = mapHandlerReg.get(handler.getHandlerType());
			if (oldHandler == null) {
				
				if (sysLog.isDebugEnabled()) {
					sysLog.debug("registerHandler '" + handler.getHandlerType() + "' is NULL ... add new one");
				}
				if (sysLog.isDebugEnabled()) {
					sysLog.debug("registerHandler '" + handler.getHandlerType() + "' add to handlerRegistry");
				}
				
				mapHandlerReg.put(handler.getHandlerType(), handler);
			} else {
				if (sysLog.isDebugEnabled()) {
					sysLog.debug("registerHandler '" + handler.getHandlerType() + "' handler already added to handlerRegistry... do not add");
				}
			}
		}
		return handler;
	}
	
	public boolean handlerExists(String handlerName) {
		
		boolean exists;
		synchronized (mapHandlerReg) {
			exists = mapHandlerReg.containsKey(handlerName);
		}
		if (sysLog.isDebugEnabled()) {
			sysLog.debug("handlerExists '" + handlerName + "', exists:" + exists);
		}
		return exists;
	}
	
	/**
	 * Removes by the handler's type, so it also drops a different handler instance registered
	 * under that type.
	 */
	public HandlerBase removeHandler(HandlerBase handler) {
		HandlerBase h = removeHandler(handler.getHandlerType());
		if (h != null) {
			if(sysLog.isDebugEnabled()) {
				sysLog.debug("removed h '" + handler+ "' NOT null ");
			}
		}
		return h;
	}
	
	public HandlerBase removeHandler(String handlerName) {
		sysLog.info("removeHandler '" + handlerName + "'");
		synchronized (mapHandlerReg) {
			return mapHandlerReg.remove(handlerName);
		}
	}
	
	public HandlerBase getHandler(String handlerName) {
		synchronized (mapHandlerReg) {
			return mapHandlerReg.get(handlerName);
		}
	}
	
	public String toString() {
		synchronized (mapHandlerReg) {
			return mapHandlerReg.toString();
		}
	}
	
}
