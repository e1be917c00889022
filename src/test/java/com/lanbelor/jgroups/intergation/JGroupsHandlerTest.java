/*
 * Runs JGroupsHandler end to end over real UDP channels in one JVM. Two members join a cluster and
 * each wraps its channel in a handler; one sends SMessages, and the other resolves their action
 * through the shared registry and answers through the action's callback. The members built in join
 * serve the send and error tests. Each join test builds its own cluster over a plain channel, a
 * fork channel, a JNDI-bound channel or a JNDI-bound Infinispan cache manager. Teardown closes the
 * handlers before the channels beneath them, and the later-joined channel before the first.
 */
package com.lanbelor.jgroups.intergation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.jgroups.intergation.cluster.handler.HandlerBase;
import com.lanbelor.jgroups.intergation.cluster.handler.HandlerRegistry;
import com.lanbelor.jgroups.intergation.cluster.handler.JGroupsHandler;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageAction;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageCallBack;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageCallBackExt;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageCast;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageErrRsp;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageHeader;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageRsp;
import com.lanbelor.jgroups.intergation.cluster.msg.SMessage;
import com.lanbelor.jgroups.intergation.util.GroupUtil;
import com.lanbelor.jgroups.intergation.util.SerializeContainer;

import java.util.List;
import java.util.Vector;

import javax.naming.InitialContext;

import org.infinispan.configuration.cache.CacheMode;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.configuration.global.GlobalConfigurationBuilder;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.remoting.transport.jgroups.JGroupsTransport;
import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.blocks.RequestOptions;
import org.jgroups.blocks.ResponseMode;
import org.jgroups.fork.ForkChannel;
import org.jgroups.protocols.FRAG2;
import org.jgroups.stack.ProtocolStack;
import org.jgroups.util.Buffer;
import org.jgroups.util.ByteArrayDataOutputStream;
import org.jgroups.util.RspList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class JGroupsHandlerTest {

    /**
     * Every errorSendMsg returns this instance, so a test can tell by identity that the sender's
     * failure hook produced the result.
     */
    static final RspList<Object> NOT_SENT = new RspList<Object>();
    static final MessageCast CAST = new MessageCast(ResponseMode.GET_ALL, 5000);

    // answers the text of the buffer with the used serializer as header value; throws on "fail"
    static class Echo implements MessageCallBack {
        public MessageRsp receiveMsg(MessageHeader header, Message msg) throws Exception {
            String text = new String(msg.getBuffer());
            if (text.equals("fail")) {
                throw new Exception("refused " + text);
            }
            // The received serializer type is sent back as the header value, so a test can check
            // that the type given to SerializeContainer arrived.
            return GroupUtil.successRsp(header.getAction(), header.getUsedSerializer(), text);
        }

        public MessageRsp errorReceiveMsg(Message msg, Throwable th) {
            // Answers with a success carrying the exception text; receiverErrors expects this
            // answer in place of an error, and only for EchoExt.
            return GroupUtil.successRsp(null, "fallback: " + th.getMessage());
        }

        public RspList errorSendMsg(Vector<Address> dests, SMessage smsg) {
            return NOT_SENT;
        }
    }

    /**
     * Adds nothing but the MessageCallBackExt marker. The tests expect this marker to send receive
     * and send failures to the fallback hooks, while a plain callback gets an error answer or an
     * exception.
     */
    static class EchoExt extends Echo implements MessageCallBackExt {
    }

    /**
     * Registered once in the shared registry, which the receiving member in this JVM uses to
     * resolve both actions.
     */
    static HandlerBase handler = HandlerRegistry.getInstance().registerHandler(new HandlerBase("test") {});
    static MessageAction echo = new MessageAction(handler, "echo", 0, new Echo());
    static MessageAction echoExt = new MessageAction(handler, "echoExt", 0, new EchoExt());
    static JChannel a, b;
    static JGroupsHandler ha, hb;

    // two members of one cluster, each over its own channel from udp.xml
    static JChannel[] pair(String cluster) throws Exception {
        return new JChannel[] { new JChannel("udp.xml").connect(cluster), new JChannel("udp.xml").connect(cluster) };
    }

    static void close(JChannel[] channels) {
        // Closes in the reverse order of joining, as leave does.
        channels[1].close();
        channels[0].close();
    }

    @BeforeAll
    static void join() throws Exception {
        JChannel[] channels = pair("handler-test");
        a = channels[0];
        b = channels[1];
        ha = new JGroupsHandler(a, "fork");
        hb = new JGroupsHandler(b, "fork");
    }

    @AfterAll
    static void leave() {
        ha.close();
        hb.close();
        b.close();
        a.close();
    }

    static SMessage msg(MessageAction action, String text, int type) throws Exception {
        SMessage msg = GroupUtil.emptyMsg(action);
        // The type argument becomes the used serializer that the receiver's header reports and
        // Echo returns.
        msg.setObjBuffer(new SerializeContainer(text.getBytes(), type));
        return msg;
    }

    static MessageRsp answer(RspList<?> rsps, Address from) throws Exception {
        // checkRspForDst throws unless this member sent a success, so any error answer or missing
        // reply fails the calling test here.
        return (MessageRsp) GroupUtil.checkRspForDst(rsps, from).getValue();
    }

    // sends one word from one handler and checks the other member's answer
    static void assertAnswered(JGroupsHandler from, Address other) throws Exception {
        // Only the echoed text is checked here, not the serializer type.
        RspList<?> rsps = from.sendMsg(null, msg(echo, "hello", 1), CAST);
        assertEquals("hello", answer(rsps, other).getRspObj());
    }

    @Test
    public void joinOverChannel() throws Exception {
        assertAnswered(ha, b.getAddress());
    }

    @Test
    public void joinOverForkChannel() throws Exception {
        JChannel[] channels = pair("fork-test");
        // Each fork channel puts a fork stack above FRAG2 of its main channel and creates that
        // stack if it is absent; both members use the same stack id and channel id so that their
        // forks reach each other.
        ForkChannel fa = new ForkChannel(channels[0], "own-stack", "own", true, ProtocolStack.Position.ABOVE, FRAG2.class);
        ForkChannel fb = new ForkChannel(channels[1], "own-stack", "own", true, ProtocolStack.Position.ABOVE, FRAG2.class);
        fa.connect("own");
        fb.connect("own");
        fa.setDiscardOwnMessages(true);
        JGroupsHandler h = new JGroupsHandler(fa);
        // This handler is created only so that the second member answers; the fork channels are
        // closed directly instead of through it.
        new JGroupsHandler(fb);
        assertAnswered(h, channels[1].getAddress());
        fa.close();
        fb.close();
        close(channels);
    }

    @Test
    public void joinOverJndiChannel() throws Exception {
        JChannel[] channels = pair("jndi-test");
        // new InitialContext needs a JNDI provider configured for the test run, and the handlers
        // below are given the names bound here.
        InitialContext context = new InitialContext();
        context.bind("channelA", channels[0]);
        context.bind("channelB", channels[1]);
        JGroupsHandler h = new JGroupsHandler("channelA", "jndi");
        JGroupsHandler other = new JGroupsHandler("channelB", "jndi");
        assertAnswered(h, channels[1].getAddress());
        h.close();
        other.close();
        close(channels);
    }

    static DefaultCacheManager cacheManager() {
        GlobalConfigurationBuilder global = GlobalConfigurationBuilder.defaultClusteredBuilder();
        // Both managers use the same cluster name and the same JGroups file, so they form one
        // cluster; REPL_SYNC makes the default cache replicated and synchronous.
        global.defaultCacheName("default").transport().clusterName("cache-test").addProperty("configurationFile", "udp.xml");
        ConfigurationBuilder cache = new ConfigurationBuilder();
        cache.clustering().cacheMode(CacheMode.REPL_SYNC);
        return new DefaultCacheManager(global.build(), cache.build());
    }

    @Test
    public void joinOverJndiCacheContainer() throws Exception {
        DefaultCacheManager ca = cacheManager();
        DefaultCacheManager cb = cacheManager();
        InitialContext context = new InitialContext();
        context.bind("cacheA", ca);
        context.bind("cacheB", cb);
        // Unlike the channel test, the constructor takes a boolean here, and the answer is
        // expected from the address of the JGroups channel inside cb's transport.
        JGroupsHandler h = new JGroupsHandler("cacheA", true, "cache");
        JGroupsHandler other = new JGroupsHandler("cacheB", true, "cache");
        assertAnswered(h, ((JGroupsTransport) cb.getTransport()).getChannel().getAddress());
        h.close();
        other.close();
        // The managers are stopped after the handlers that use them, the later one first.
        cb.stop();
        ca.stop();
    }

    @Test
    public void sendAndCollect() throws Exception {
        // Each item is sent twice, once to all members and once to a single address, and both the
        // answer text and the echoed serializer type are checked.
        for (String item : new String[] { "one", "two" }) {
            RspList<?> all = ha.sendMsg(null, msg(echo, item, 7), CAST);
            // A cast to all members is expected to hold exactly one answer, from b, because the
            // sender is not expected to answer its own cast.
            assertEquals(1, all.size());
            MessageRsp rsp = answer(all, b.getAddress());
            assertEquals(item, rsp.getRspObj());
            assertEquals(7, rsp.getHeader().getValue());
            assertEquals("echo", rsp.getHeader().getAction().getActionStr());
            // A destination list limits the cast, so the response list must hold a's address and
            // nothing else.
            RspList<?> one = hb.sendMsg(List.of(a.getAddress()), msg(echo, item, 3), CAST);
            assertEquals(List.of(a.getAddress()), List.copyOf(one.keySet()));
            assertEquals(3, answer(one, a.getAddress()).getHeader().getValue());
        }
    }

    @Test
    public void receiverErrors() throws Exception {
        // For an Ext callback, an exception thrown on the receiver is replaced by
        // errorReceiveMsg's answer, so the sender sees a success carrying the fallback text.
        RspList<?> ext = ha.sendMsg(null, msg(echoExt, "fail", 0), CAST);
        assertEquals("fallback: refused fail", answer(ext, b.getAddress()).getRspObj());

        RspList<?> plain = ha.sendMsg(null, msg(echo, "fail", 0), CAST);
        // The raw value is read without checkRspForDst: a plain callback's exception comes back as
        // a MessageErrRsp whose header value is the thrown exception.
        MessageRsp err = (MessageRsp) plain.getValue(b.getAddress());
        assertInstanceOf(MessageErrRsp.class, err);
        assertEquals("refused fail", ((Exception) err.getHeader().getValue()).getMessage());
        assertThrows(Exception.class, () -> GroupUtil.checkRspForDst(plain, b.getAddress()));

        // an action of a handler that the receiver has not registered, sent as sendMsg sends it
        MessageAction unknown = new MessageAction(new HandlerBase("unregistered") {}, "echo", 0, new Echo());
        ByteArrayDataOutputStream out = new ByteArrayDataOutputStream();
        msg(unknown, "x", 0).writeTo(out);
        // Casting the written bytes through the dispatcher directly exercises only the receiver's
        // lookup, which has to refuse the unregistered handler with a MessageErrRsp.
        RspList<Object> rsps = ha.dispatcher.castMessage(null, new Buffer(out.buffer()), new RequestOptions(ResponseMode.GET_ALL, 5000));
        assertInstanceOf(MessageErrRsp.class, rsps.getValue(b.getAddress()));
    }

    @Test
    public void leaveAndSenderErrors() throws Exception {
        JChannel[] channels = pair("leave-test");
        JGroupsHandler h = new JGroupsHandler(channels[0], "leave");
        // Closing the handler is expected to close the channel its dispatcher uses.
        h.close();
        assertTrue(h.dispatcher.getChannel().isClosed());
        // On a closed channel, an Ext callback's errorSendMsg supplies the result, recognized here
        // as NOT_SENT, whereas a plain callback makes sendMsg throw.
        assertSame(NOT_SENT, h.sendMsg(null, msg(echoExt, "late", 0), CAST));
        assertThrows(Exception.class, () -> h.sendMsg(null, msg(echo, "late", 0), CAST));
        close(channels);
    }
}
