/*
 * Checks GroupUtil's handling of responses, action lookup and header encoding, together with the
 * handler registry, without any cluster. Responses are put into an RspList by hand. A handler
 * named "rules" with the action "act" is registered once in static fields, and action lookups go
 * through the shared registry instance, so the tests depend on that static registration.
 */
package com.lanbelor.jgroups.intergation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.jgroups.intergation.cluster.handler.HandlerBase;
import com.lanbelor.jgroups.intergation.cluster.handler.HandlerRegistry;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageAction;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageHeader;
import com.lanbelor.jgroups.intergation.cluster.msg.MessageRsp;
import com.lanbelor.jgroups.intergation.util.GroupUtil;

import java.util.List;

import org.apache.logging.log4j.Level;
import org.jgroups.Address;
import org.jgroups.util.ByteArrayDataInputStream;
import org.jgroups.util.ByteArrayDataOutputStream;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;
import org.jgroups.util.UUID;
import org.junit.jupiter.api.Test;

public class GroupUtilTest {

    /**
     * Registered in the shared registry so that lookups in these tests can resolve the name
     * "rules"; the action has no callback because nothing is sent.
     */
    static HandlerBase handler = HandlerRegistry.getInstance().registerHandler(new HandlerBase("rules") {});
    static MessageAction action = new MessageAction(handler, "act", 0, null);

    @Test
    public void answersAreSortedBySuccess() throws Exception {
        // The four members cover each kind of answer: a success, an error answer, a suspected
        // member, and a member whose Rsp was never filled.
        Address ok = UUID.randomUUID(), failed = UUID.randomUUID(), suspected = UUID.randomUUID(),
                silent = UUID.randomUUID();
        RspList<Object> list = new RspList<Object>();
        list.addRsp(ok, GroupUtil.successRsp(action, "fine"));
        list.addRsp(failed, GroupUtil.errorRsp("broken"));
        Rsp<Object> rsp = new Rsp<Object>();
        rsp.setSuspected();
        list.put(suspected, rsp);
        list.put(silent, new Rsp<Object>());

        assertTrue(GroupUtil.isSuccesRsp(list.get(ok)));
        assertTrue(GroupUtil.isSuccessRspForDst(list, ok));
        assertSame(list.get(ok), GroupUtil.checkRspForDst(list, ok));
        // Every case that is not a success, including an address absent from the list, is expected
        // to map to an error response, fail the success check and make checkRspForDst throw.
        for (Address dst : List.of(failed, suspected, silent, UUID.randomUUID())) {
            assertTrue(GroupUtil.isErrorRsp(GroupUtil.rspForDst(list, dst)));
            assertFalse(GroupUtil.isSuccessRspForDst(list, dst));
            assertThrows(Exception.class, () -> GroupUtil.checkRspForDst(list, dst));
        }
        // Splitting by success keeps only ok's Rsp. The other side holds the three listed
        // failures; the absent address is not included.
        assertEquals(List.of(list.get(ok)), GroupUtil.splitRspList(list, true));
        assertEquals(3, GroupUtil.splitRspList(list, false).size());
        assertThrows(Exception.class, () -> GroupUtil.rspForDst(null, ok));
        assertThrows(Exception.class, () -> GroupUtil.isSuccessRspForDst(null, ok));
    }

    @Test
    public void actionsAreFoundOnlyForRegisteredHandlers() throws Exception {
        assertThrows(Exception.class, () -> GroupUtil.emptyMsg(null));
        // An action written into an empty message is found again as the very same registered
        // instance, so the lookup returns the registry's object rather than a copy built from the
        // header.
        assertSame(action, GroupUtil.actionFromMsg(GroupUtil.emptyMsg(action)));
        MessageAction unknownHandler = new MessageAction(new HandlerBase("unregistered") {}, "act", 0, null);
        assertThrows(Exception.class, () -> GroupUtil.actionFromHeader(new MessageHeader(unknownHandler)));
        // The name "rules" is registered, but the action string "other" is not, so the lookup
        // still fails even with a matching handler name.
        MessageAction unknownAction = new MessageAction(new HandlerBase("rules") {}, "other", 0, null);
        assertThrows(Exception.class, () -> GroupUtil.actionFromHeader(new MessageHeader(unknownAction)));
        assertThrows(Exception.class, () -> GroupUtil.actionFromHeader(new MessageHeader()));
    }

    @Test
    public void registryKeepsTheFirstHandlerOfAType() {
        // A private registry keeps this test apart from the shared instance the other tests use.
        HandlerRegistry registry = new HandlerRegistry();
        HandlerBase first = new HandlerBase("type") {};
        registry.registerHandler(first);
        // A second handler of the same type is expected to be ignored, which leaves the first one
        // in place.
        registry.registerHandler(new HandlerBase("type") {});
        assertTrue(registry.handlerExists("type"));
        assertSame(first, registry.getHandler("type"));
        // Removing with a different handler object of the same type returns the stored first
        // handler, so removal goes by type name.
        assertSame(first, registry.removeHandler(new HandlerBase("type") {}));
        assertFalse(registry.handlerExists("type"));
        assertNull(registry.removeHandler("type"));
    }

    @Test
    public void headerAndAnswersKeepTheAction() throws Exception {
        MessageHeader header = new MessageHeader(action, "value");
        header.setUsedSerializer(5);
        int size = header.serializedSize();
        ByteArrayDataOutputStream out = new ByteArrayDataOutputStream();
        header.writeTo(out);
        // serializedSize has to equal the number of bytes writeTo produces, and here it is checked
        // against the stream position after writing.
        assertEquals(out.position(), size);
        MessageHeader read = new MessageHeader();
        read.readFrom(new ByteArrayDataInputStream(out.buffer()));
        assertEquals("act", read.getAction().getActionStr());
        assertEquals("rules", read.getAction().getHandlerName());
        assertEquals("value", read.getValue());
        assertEquals(5, read.getUsedSerializer());

        // a value of a class from outside the JDK and this product is refused
        ByteArrayDataOutputStream outside = new ByteArrayDataOutputStream();
        new MessageHeader(action, Level.WARN).writeTo(outside);
        // This reuses the header already filled by the earlier read; reading the refused value
        // into it has to throw a RuntimeException.
        assertThrows(RuntimeException.class, () -> read.readFrom(new ByteArrayDataInputStream(outside.buffer())));

        MessageRsp rsp = GroupUtil.successRsp(action, "answer");
        assertSame(action, rsp.getHeader().getAction());
        assertEquals("answer", rsp.getRspObj());
    }
}
