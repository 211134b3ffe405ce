/*
 * Converts one object to and from a stream, given its byte length.
 */
package ixlevel.serialization;

import java.io.InputStream;
import java.io.OutputStream;

public interface Serializer {

    Object deserialize(InputStream is, int length);

    void serialize(Object object, OutputStream os);

}
