/*
 * Stores protobuf nano messages as their encoded bytes. A public no-argument constructor of the
 * message class, found by reflection, makes an empty instance that each deserialize merges the
 * bytes into, so every read gives a new message. Read and reflection errors are printed and return
 * null, and write errors become RuntimeException.
 */
package ixlevel.serialization;

import com.google.protobuf.nano.MessageNano;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ProtoNanoSerializer implements Serializer {

	/**
	 * Returns null when the class has no public no-argument constructor, so callers must check the
	 * result before using it.
	 */
	public static ProtoNanoSerializer newInstance(Class messageClass) {

		Constructor constructor = null;
		try {
			constructor = messageClass.getConstructor();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		ProtoNanoSerializer serializer = null;
		if (constructor != null) {
			serializer = new ProtoNanoSerializer(constructor);
		}

		return serializer;
	}

	/**
	 * The constructor must make an empty MessageNano subclass instance, because deserialize casts
	 * its result.
	 */
	public static ProtoNanoSerializer newInstance(Constructor constructor) {
		return new ProtoNanoSerializer(constructor);
	}

	private Constructor constructor;

	private ProtoNanoSerializer(Constructor constructor) {
		this.constructor = constructor;
	}

	@Override
	public MessageNano deserialize(InputStream is, int length) {

		byte[] b = new byte[length];
		MessageNano messageNano = null;
		try {
			is.read(b);
			messageNano = MessageNano.mergeFrom(
					(MessageNano) constructor.newInstance(), b);
		} catch (IOException | InvocationTargetException
				| IllegalArgumentException | IllegalAccessException
				| InstantiationException e) {
			e.printStackTrace();
		}
		return messageNano;
	}

	@Override
	public void serialize(Object o, OutputStream os) {
		serialize((MessageNano) o, os);
	}

	public void serialize(MessageNano messageNano, OutputStream os) {
		try {
			os.write(MessageNano.toByteArray(messageNano));
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
