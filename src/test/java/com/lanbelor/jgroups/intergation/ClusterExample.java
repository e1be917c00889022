/*
 * Runs a round trip between two cluster members in one JVM. A callback registered under the action
 * "shout" turns each received word into upper case, and the sender casts every command-line
 * argument to all members and prints each member's answer or its refusal. The handler and action
 * are registered before the channels and handlers start, so the receiving handler can resolve the
 * action named in the message header through the registry.
 */
package com.lanbelor.jgroups.intergation;

import com.lanbelor.jgroups.intergation.cluster.handler.HandlerBase;
import com.lanbelor.jgroups.intergation.cluster.handler.HandlerRegistry;
import com.lanbelor.jgroups.intergation.cluster.handler.JGroupsHandler;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageAction;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageCallBack;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageCast;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageHeader;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageRsp;
import com.lanbelor.jgroups.intergation.cluster.msg.SMessage;
import com.lanbelor.jgroups.intergation.util.GroupUtil;
import com.lanbelor.jgroups.intergation.util.SerializeContainer;

import java.util.Vector;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.blocks.ResponseMode;
import org.jgroups.util.RspList;

/**
 * Example of a caller: two members of one cluster in this JVM, each with a JGroupsHandler on the
 * fork "words"; the first sends each command-line word, the other answers it in upper case.
 */
public class ClusterExample {

    public static void main(String[] args) throws Exception {
        HandlerBase handler = HandlerRegistry.getInstance().registerHandler(new HandlerBase("words") {});
        MessageAction shout = new MessageAction(handler, "shout", 0, new MessageCallBack() {
            public MessageRsp receiveMsg(MessageHeader header, Message msg) {
                // Sender and receiver run in the same JVM, so getBytes on the sending side and
                // this decoding use the same platform charset, and the word comes back unchanged.
                String word = new String(msg.getBuffer());
                if (word.isEmpty()) {
                    // An empty argument is answered with an error response, which the loop below
                    // prints as refused.
                    return GroupUtil.errorRsp(header.getAction(), new Exception("empty word"));
                }
                return GroupUtil.successRsp(header.getAction(), word.toUpperCase());
            }

            public MessageRsp errorReceiveMsg(Message msg, Throwable th) {
                return null;
            }

            public RspList errorSendMsg(Vector<Address> dests, SMessage smsg) {
                return null;
            }
        });

        JChannel first = new JChannel("udp.xml").connect("words-example");
        JChannel second = new JChannel("udp.xml").connect("words-example");
        JGroupsHandler sender = new JGroupsHandler(first, "words");
        JGroupsHandler receiver = new JGroupsHandler(second, "words");

        for (String word : args) {
            SMessage msg = GroupUtil.emptyMsg(shout);
            msg.setObjBuffer(new SerializeContainer(word.getBytes(), 0));
            // A null destination list sends the message to every member, and GET_ALL asks for an
            // answer from each of them.
            RspList<?> rsps = sender.sendMsg(null, msg, new MessageCast(ResponseMode.GET_ALL, 5000));
            for (Address member : rsps.keySet()) {
                // The answer object is printed only when the member sent a success; otherwise the
                // whole Rsp is printed, which also covers error answers, suspected members and
                // missing replies.
                System.out.println(member + " answers '" + word + "': " + (GroupUtil.isSuccessRspForDst(rsps, member)
                        ? ((MessageRsp) rsps.getValue(member)).getRspObj() : "refused " + rsps.get(member)));
            }
        }
        // The handlers are closed before the channels they were built on.
        sender.close();
        receiver.close();
        second.close();
        first.close();
    }
}
