/*
 * JGroups header, found under the fixed magic id ID, that carries the action, an arbitrary value
 * and the serializer id between members. writeTo Java-serializes the action and the value into
 * separate byte arrays and writes each with Util.writeObject, then writes the int. readFrom reads
 * them back in the same order and passes each array through CLASS_FILTER. readExternal and
 * writeExternal move the same three fields directly through an object stream.
 */
package com.lanbelor.jgroups.intergation.cluster.msg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.function.Supplier;

import org.jgroups.Header;
import org.jgroups.util.ByteArrayDataOutputStream;
import org.jgroups.util.Util;

/**
 * JGroups message header carrying the MessageAction (handler name and action
 * string) together with a value object and the id of the serializer used for
 * the message buffer.
 */
public class MessageHeader extends Header implements Serializable {

	/**
	 * Both putHeader and getHeader use this id, so senders and receivers must agree on it.
	 */
	public final static short ID = 2500;

	private static final long serialVersionUID = 8571491494763728932L;

	// header bytes from the network may only hold this product's and the JDK's classes
	private static final ObjectInputFilter CLASS_FILTER = ObjectInputFilter.Config
			.createFilter("com.lanbelor.**;java.**;!*");

	/**
	 * Can be any object, but writeTo casts it to Serializable. A value that is not serializable
	 * therefore fails at send time, wrapped in a RuntimeException; null serializes normally.
	 */
	private Object value = null;
	private MessageAction action = null;
	/**
	 * Stays -1 until setUsedSerializer stores an id, normally SerializeContainer.getType via
	 * SMessage.setObjBuffer.
	 */
	private int usedSerializer = -1;

	public MessageAction getAction() {
		return action;
	}

	/**
	 * Empty constructor used by create(); readFrom fills in the fields afterwards.
	 */
	public MessageHeader() {
	}

	public int getUsedSerializer() {
		return usedSerializer;
	}

	public void setUsedSerializer(int usedSerializer) {
		this.usedSerializer = usedSerializer;
	}

	/**
	 * @param action
	 */
	public MessageHeader(MessageAction action) {
		this.action = action;
	}

	/**
	 * @param action
	 * @param value
	 */
	public MessageHeader(MessageAction action, Object value) {
		this.value = value;
		this.action = action;
	}

	/**
	 * Reads action, value and used serializer from the stream.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The read order must match writeExternal: action, then value, then the int.
		this.action = (MessageAction) in.readObject();
		this.value = in.readObject();
		this.usedSerializer = in.readInt();
	}

	/**
	 * Writes action, value and used serializer to the stream.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(action);
		out.writeObject(value);
		out.writeInt(this.usedSerializer);
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return "***MessageHeader: action= " + action + ", value= " + value + " , usedSerializer= "
				+ this.usedSerializer + "*";
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public void writeTo(DataOutput out) {
		try {
			// Each object gets its own byte array so that readFrom can deserialize it separately
			// through the filter. The order action, value, serializer id must match readFrom.
			byte[] actionBytes = serializeObject(this.action);
			Util.writeObject(actionBytes, out);
			byte[] valueBytes = serializeObject((Serializable) this.value);
			Util.writeObject(valueBytes, out);
			out.writeInt(this.usedSerializer);
		} catch (Exception e) {
			throw new RuntimeException("Can not read data input!", e);
		}
	}

	public static byte[] serializeObject(Serializable input) throws IOException {
		// Each call writes a complete stream header, so every returned array can be read back
		// alone by a new ObjectInputStream in deserializeObject.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out = new ObjectOutputStream(bos);
		out.writeObject(input);
		byte[] ret = bos.toByteArray();
		out.close();
		bos.close();
		return ret;
	}

	public static Serializable deserializeObject(byte[] input) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bis = new ByteArrayInputStream(input);
		ObjectInputStream in = new ObjectInputStream(bis);
		// The filter must be set before readObject. A class outside the allowed patterns makes
		// readObject throw InvalidClassException.
		in.setObjectInputFilter(CLASS_FILTER);
		// A serialized null comes back as null, which the cast accepts.
		Serializable o = (Serializable) in.readObject();
		bis.close();
		in.close();
		return o;
	}

	@Override
	public void readFrom(DataInput in) {
		try {
			// A failing read, a rejected class, or action bytes holding some other type all
			// surface as the RuntimeException below.
			this.action = (MessageAction) deserializeObject((byte[]) Util.readObject(in));
			this.value = deserializeObject((byte[]) Util.readObject(in));
			this.usedSerializer = in.readInt();
		} catch (Exception e) {
			throw new RuntimeException("Can not read data input!", e);
		}
	}

	@Override
	public int serializedSize() {
		// Computes the size by running the full writeTo into a growing buffer, so the result
		// always equals what writeTo emits, at the cost of a complete serialization on every call.
		ByteArrayDataOutputStream out = new ByteArrayDataOutputStream();
		writeTo(out);
		return out.position();
	}

	@Override
	public Supplier<? extends Header> create() {
		// Supplies empty headers for readFrom to fill.
		return () -> new MessageHeader();
	}

	@Override
	public short getMagicId() {
		return ID;
	}

}
