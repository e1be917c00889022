/*
 * JGroups message that, besides the headers stored in the message, keeps a direct reference to its
 * MessageHeader. This lets the serializer id be written into the header once the payload is
 * chosen. GroupUtil.emptyMsg sets headerRef to the same instance it puts into the message.
 */
package com.lanbelor.jgroups.intergation.cluster.msg;

import com.lanbelor.jgroups.intergation.util.SerializeContainer;

import java.io.Serializable;

import org.jgroups.Address;
import org.jgroups.Message;

public class SMessage extends Message {

    private MessageHeader headerRef = null;

    public SMessage() {
    }

    public SMessage(final Address dest, final Address src, final byte[] buf, int offset, int length) {
        super(dest, buf, offset, length);
        setSrc(src);
    }

    public SMessage(final Address dest, final Address src, final byte[] buf) {
        super(dest, buf);
        setSrc(src);
    }

    public SMessage(final Address dest, final Address src, final Serializable obj) {
        super(dest, obj);
        setSrc(src);
    }

    public SMessage(Address dest) {
        super(dest);
    }

    public SMessage(boolean create_headers) {
        super(create_headers);
    }

    /**
     * Requires headerRef to be set first, as GroupUtil.emptyMsg does. Writes the payload bytes,
     * then records in the header which serializer produced them, so the receiver can pick the
     * matching one.
     */
    public void setObjBuffer(SerializeContainer container) throws Exception {
        this.setBuffer(container.getB()); // set buffer in message object
        headerRef.setUsedSerializer(container.getType()); // store used serializer in msgHeader
    }

    public MessageHeader getHeaderRef() {
        return headerRef;
    }

    public void setHeaderRef(MessageHeader headerRef) {
        this.headerRef = headerRef;
    }
}
