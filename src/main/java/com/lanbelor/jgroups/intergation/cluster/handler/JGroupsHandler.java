/*
 * Bridges application messages onto a JGroups fork channel: each constructor ends up with a
 * ForkChannel over an existing main channel and a MessageDispatcher that calls back into this
 * object. sendMsg serializes a whole SMessage into the payload of a cast. On the receiving nodes,
 * handle reads that payload back into the incoming Message, finds the action's callback through
 * its MessageHeader and returns the callback's MessageRsp. On both sides a MessageCallBackExt may
 * supply a substitute result when sending or receiving fails, and close shuts the fork channel.
 */
package com.lanbelor.jgroups.intergation.cluster.handler;

import com.lanbelor.jgroups.intergation.cluster.msg.MessageAction;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageCallBack;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageCallBackExt;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageCast;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageHeader;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageRsp;
import com.lanbelor.jgroups.intergation.cluster.msg.SMessage;
import com.lanbelor.jgroups.intergation.util.GroupUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.infinispan.manager.CacheContainer;
import org.infinispan.remoting.transport.Transport;
import org.infinispan.remoting.transport.jgroups.JGroupsTransport;
import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.blocks.Marshaller;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.blocks.RequestHandler;
import org.jgroups.blocks.RequestOptions;
import org.jgroups.conf.ClassConfigurator;
import org.jgroups.fork.ForkChannel;
import org.jgroups.protocols.FRAG2;
import org.jgroups.stack.Protocol;
import org.jgroups.stack.ProtocolStack;
import org.jgroups.util.Buffer;
import org.jgroups.util.ByteArrayDataInputStream;
import org.jgroups.util.ByteArrayDataOutputStream;
import org.jgroups.util.RspList;
import org.jgroups.util.Util;

public class JGroupsHandler implements RequestHandler {
    private static Logger logger = LogManager.getLogger(JGroupsHandler.class);
    // Register the custom header under its magic id
    static {
        ClassConfigurator.add(MessageHeader.ID, MessageHeader.class);
    }
    /**
     * Set by every constructor and used by close and sendMsg; its channel is the fork channel, not
     * the main one.
     */
    public MessageDispatcher dispatcher = null;

    public JGroupsHandler(String channelJndiName, String forkId) throws Exception {
        this(channelJndiName, false, forkId);
    }

    /**
     * With isCache the JNDI name points to an Infinispan CacheContainer whose JGroups transport
     * supplies the channel; otherwise the name points directly to a JChannel. Either way a fork is
     * built on top of that main channel, and this class never closes the main channel itself.
     */
    public JGroupsHandler(String jndiName, boolean isCache, String forkId) throws Exception {
        Context cont = new InitialContext();
        logger.info("Creating JGroups Handler");
        logger.info("Initiating the Channel");
        JChannel channel = null;

        try {
            if (isCache) {

                logger.info("Getting the Channel out of the CacheContainer");
                logger.info("Fetching the CacheContainer using the jndi: " + jndiName);

                CacheContainer cacheContainer = (CacheContainer) cont.lookup(jndiName);
                logger.info("CacheContainer feteched!");
                logger.info("Retrieving the Transport of the CacheContainer!");
                // Goes through the default cache's RpcManager; a transport of another type cannot
                // provide a JChannel, hence the two checks below.
                Transport transport = cacheContainer.getCache().getAdvancedCache().getRpcManager().getTransport();
                logger.info("Validating Transport");
                if (transport == null) {
                    throw new Exception("There no Transport attached to the Cache.");
                }
                if (!(transport instanceof JGroupsTransport)) {
                    throw new Exception("The cache transport is not using jgroups!");
                }
                logger.info("Transport is valid, a JGroupsTransport instance");
                logger.info("Getting the Channel ouf of the Transport");
                channel = ((JGroupsTransport) transport).getChannel();
            } else {
                logger.info("Fetching the Channel using the jndi: " + jndiName);
                channel = (JChannel) cont.lookup(jndiName);

            }
        } finally {
            cont.close();
        }
        logger.info("Channel retrieved");

        logger.info("Creating a fork Channel");
        ForkChannel forkChannel = createForkChannel(channel, forkId);
        logger.info("Fork Channel created");
        logger.info("Creating Dispatcher");
        dispatcher = createDispatcher(forkChannel);
        logger.info("Dispatcher created");

    }

    /**
     * Skips JNDI and forks the given main channel directly.
     */
    public JGroupsHandler(JChannel jchannel, String forkId) throws Exception {

        logger.info("Creating JGroups Handler");

        logger.info("Creating a fork Channel");
        ForkChannel forkChannel = createForkChannel(jchannel, forkId);
        logger.info("Fork Channel created");
        logger.info("Creating Dispatcher");
        dispatcher = createDispatcher(forkChannel);
        logger.info("Dispatcher created");

    }

    /**
     * Uses a fork channel prepared by the caller as is; it is neither connected nor configured
     * here.
     */
    public JGroupsHandler(ForkChannel forkChannel) throws Exception {

        logger.info("Creating JGroups Handler");

        logger.info("Creating Dispatcher");
        dispatcher = createDispatcher(forkChannel);
        logger.info("Dispatcher created");

    }

    /**
     * The fork stack is named forkId plus "-stack" and is created on the main channel if missing;
     * fork-specific protocols would sit above FRAG2, but none are passed. The fork channel joins a
     * cluster named forkId, so nodes must use the same forkId to reach each other.
     */
    private ForkChannel createForkChannel(JChannel channel, String forkId) throws Exception {

        logger.info("Creating a fork Channel out of the main channel with forkid: " + forkId);
        ForkChannel forkChannel = new ForkChannel(channel, forkId + "-stack", forkId, true, ProtocolStack.Position.ABOVE,
                FRAG2.class, new Protocol[0]);

        logger.info("Connecting Fork Channel, " + forkId + ", to cluster, " + forkId);
        forkChannel.connect(forkId);

        logger.info("Fork Channel, " + forkId + ", connected to cluster, " + forkId);
        logger.info("Setting channel to Ignore self messages");
        // Set after connect; from then on, casts from this node are not delivered back to its own
        // handle method.
        forkChannel.setDiscardOwnMessages(true);
        logger.info("Fork Channel, " + forkId + ", created and connected to cluster, " + forkId);

        return forkChannel;

    }

    /**
     * Closes only the dispatcher's channel; the main channel it was forked from stays open.
     */
    public void close() {

        if (dispatcher != null && dispatcher.getChannel() != null) {

            logger.info("Closing Fork Channel");
            dispatcher.getChannel().close();
            logger.info("Fork Channel Closed");
        }
    }

    private MessageDispatcher createDispatcher(JChannel channel) {
        logger.info("Creating Message Dispatcher out of Channel");
        // Passing this makes handle the request handler for every message the dispatcher receives.
        MessageDispatcher dispatcher = new MessageDispatcher(channel, this);
        logger.info("Message Dispatcher Created");
        logger.info("Installing custom Marshaller on dispatcher Message Dispatcher");
        // Reply values, such as the MessageRsp returned by handle, are written with
        // Util.objectToStream and read back with this class's loader, so reply types must be
        // loadable from it.
        dispatcher.correlator().setMarshaller(new Marshaller() {

            @Override
            public void objectToStream(Object obj, DataOutput out) throws IOException {

                Util.objectToStream(obj, out);

            }

            @Override
            public Object objectFromStream(DataInput in) throws IOException, ClassNotFoundException {
                return Util.objectFromStream(in, JGroupsHandler.class.getClassLoader());
            }
        });

        logger.info("Message Dispatcher Created out of Channel");
        return dispatcher;
    }

    @Override
    public Object handle(Message msg) {

        // Used only for the debug timing log.
        long start = System.currentTimeMillis();
        try {

            int bSize = 0;
            // Measured before readFrom, so it is the size of the serialized wrapper, not of the
            // inner message.
            if (msg.getBuffer() != null) {
                bSize = msg.getBuffer().length;
            }

            // The payload is a serialized message; read it back into msg
            ByteArrayDataInputStream badis = new ByteArrayDataInputStream(msg.buffer());
            // Mirrors writeTo in sendMsg: readFrom overwrites this Message's fields, including
            // headers and buffer, with the serialized SMessage, so the header lookup below sees
            // the sender's headers.
            msg.readFrom(badis);

            MessageHeader header = GroupUtil.headerFromMsg(msg);
            MessageAction action = GroupUtil.actionFromHeader(header);
            MessageCallBack callBack = action.getHandleCallBack();

            logger.info("<<< HANDLE-MSG >>> ( " + " ) from sender '" + msg.getSrc() + "\n" + header + "', buffer :"
                    + bSize + " byte\n");

            // A missing callback is thrown to the outer catch and so answered with an error
            // response.
            if (callBack == null) {
                throw new Exception("Error handle msg, SGroupHandlerCallBack == null for action :" + action);
            }

            MessageRsp rsp = null;
            try {

                rsp = callBack.receiveMsg(header, msg);

            } catch (Exception e) {
                logger.error(
                        "<<< HANDLE-MSG >>> Error from callBack.receiveMsg (" + e.getMessage() + "), try callBack.errorReceiveMsg");
                if (callBack instanceof MessageCallBackExt) {
                    rsp = ((MessageCallBackExt) callBack).errorReceiveMsg(msg, e);
                }
                if (rsp == null) {
                    logger.error("<<< HANDLE-MSG >>> received NULL from callBack.errorReceiveMsg ! throw it");
                    throw e;
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug(
                        "<<< HANDLE-MSG >>> RQ from : " + msg.getSrc() + " done in :" + (System.currentTimeMillis() - start));
            }
            return rsp;

        } catch (Exception e) {
            logger.error("SGroup handle error :" + e.getMessage(), e);
            return GroupUtil.errorRsp(e);
        }
    }

    /**
     * Requires a handle callback for the action even on the sending side, and uses it only on the
     * error path. dests selects the receivers as in MessageDispatcher.castMessage, where null
     * means all members; cast supplies the anycast flag, timeout and response mode.
     */
    public RspList<?> sendMsg(List<Address> dests, SMessage msg, MessageCast cast) throws Exception {

        long start = System.currentTimeMillis();
        MessageHeader header = null;
        try {

            int bSize = 0;
            if (msg.getBuffer() != null) {
                bSize = msg.getBuffer().length;
            }
            header = GroupUtil.headerFromMsg(msg);

            MessageAction action = GroupUtil.actionFromHeader(header);
            MessageCallBack callBack = action.getHandleCallBack();

            logger.info("<<< SND-MSG >>> ( " + " ) to msgDst '" + msg.getDest() + "', dests :" + dests + "\n" + header
                    + "', buffer :" + bSize + "\n");

            if (callBack == null) {
                throw new Exception("Error send msg, SGroupHandlerCallBack == null for action :" + action);
            }
            try {

                RequestOptions options = new RequestOptions();
                options.setAnycasting(cast.isUseAnyCast());
                options.setTimeout(cast.getTimout());
                options.setMode(cast.getMode());

                // The whole SMessage, headers included, becomes the payload; handle reads it back
                // with readFrom.
                ByteArrayDataOutputStream bados = new ByteArrayDataOutputStream();
                msg.writeTo(bados);

                return dispatcher.castMessage(dests, new Buffer(bados.buffer()),
                        options);
            } catch (Exception e) {
                logger.error("<<< SND-MSG >>> ERROR sendMsg '" + e.getMessage() + "'.. try errorSendMsg ....");
                // errorSendMsg gets a copy of dests as a Vector, or null; a null result rethrows
                // the original send error.
                RspList<?> list = null;
                if (callBack instanceof MessageCallBackExt) {
                    list = ((MessageCallBackExt) callBack).errorSendMsg(dests != null ? new Vector<Address>(dests) : null, msg);
                }
                if (list == null) {
                    logger.error("<<< SND-MSG >>> ERROR errorSendMsg ... RSP is null ... throw sendMsg ERROR ....", e);
                    throw e;
                }
                return list;
            }
        } finally {
            logger.debug("<<< SND-MSG >>> to msgDst '" + msg.getDest() + "' & dests :" + dests + ", '" + header + "', done all in :" + (System.currentTimeMillis() - start));
        }
    }

}
