/*
 * Reads and writes one object per call with Java object serialization, each time wrapping the
 * stream in a new ObjectInputStream or ObjectOutputStream. Read failures are printed and return
 * null, and write failures are rethrown as RuntimeException.
 */
package ixlevel.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class DefaultSerializer implements Serializer {

	@Override
	public Serializable deserialize(InputStream is, int length) {

		// The length argument is not used here, and a failed read returns this null.
		Serializable o = null;

		ObjectInputStream objectInputStream;
		try {
			objectInputStream = new ObjectInputStream(is);
			o = (Serializable) objectInputStream.readObject();
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
		}

		return o;
	}

	@Override
	public void serialize(Object object, OutputStream os) {
		serialize((Serializable) object, os);
	}

	public void serialize(Serializable o, OutputStream os) {
		ObjectOutputStream objectOutputStream;
		try {
			objectOutputStream = new ObjectOutputStream(os);
			objectOutputStream.writeObject(o);
		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown so that callers such as DirectoryCacheSet.add can delete the partly written
			// file.
			throw new RuntimeException(e);
		}
	}

}
