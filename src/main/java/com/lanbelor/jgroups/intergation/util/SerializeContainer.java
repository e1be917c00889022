/*
 * Pairs serialized bytes with the id of the serializer that produced them; SMessage.setObjBuffer
 * copies the bytes into the message and the id into its header.
 */
package com.lanbelor.jgroups.intergation.util;

public class SerializeContainer {

    private byte[] b = null;
    private int type = -1;

    public SerializeContainer(byte[] b, int type) {
        this.b = b;
        this.type = type;
    }

    public byte[] getB() {
        return b;
    }

    public int getType() {
        return type;
    }

}
