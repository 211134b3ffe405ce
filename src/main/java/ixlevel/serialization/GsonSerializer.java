/*
 * Stores objects as JSON through Gson, bound to the class given to newInstance. Both directions
 * convert text with the platform default charset.
 */
package ixlevel.serialization;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GsonSerializer implements Serializer {

	public static GsonSerializer newInstance(Class objectClass) {
		return new GsonSerializer(objectClass);
	}

    private Gson gson;

	private Class objectClass;

	private GsonSerializer(Class objectClass) {
        this.gson = new Gson();
		this.objectClass = objectClass;
	}

	@Override
	public Object deserialize(InputStream is, int length) {
		// length must equal the stored byte count, such as the file length that DirectoryCacheSet
		// passes in.
		byte[] b = new byte[length];
		try {
			is.read(b, 0, length);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return gson.fromJson(new String(b), objectClass);
	}

	@Override
	public void serialize(Object o, OutputStream os) {
		String s = gson.toJson(o, objectClass);
		try {
			os.write(s.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
