/*
 * Converts between float samples and raw PCM bytes for two layouts: 8-bit unsigned and 16-bit
 * signed little-endian. getConverter finds a converter for a format in a shared, lazily created
 * map, builds one on first request, and stores it; a format matching neither layout gets null, and
 * that null is stored as well. Every overload forwards to one of the two abstract five-argument
 * methods, filling in zero offsets or whole-array lengths. Both directions write into the caller's
 * output buffer and return that same array.
 */
package ixlevel.audio.processing.utils;

import java.util.HashMap;
import java.util.Map;

import ixlevel.audio.AudioMediaFormat;

public abstract class AudioFloatConverter
{
	protected AudioFloatConverter()
	{
	}

	/**
	 * Cache shared by both getConverter overloads and keyed by AudioMediaFormat; only those
	 * synchronized static methods touch it.
	 */
	private static Map converters = null;

	public static synchronized AudioFloatConverter getConverter(AudioMediaFormat format)
	{

		if (converters == null)
			converters = new HashMap();

		AudioFloatConverter conv = (AudioFloatConverter) converters.get(format);

		if (conv == null)
		{
			// Only bitsPerSample, signed and bigEndian decide the converter, but the whole format
			// is the map key.
			if (format.bitsPerSample == 8 && !format.signed)
				conv = new AudioFloatConversion8U();
			else if (format.bitsPerSample == 16 && format.signed && !format.bigEndian)
				conv = new AudioFloatConversion16SL();
			converters.put(format, conv);
		}
		return conv;
	}

	public static synchronized AudioFloatConverter getConverter(short bitsPerSample, boolean isSigned, boolean bigEndian)
	{
		if (converters == null)
			converters = new HashMap();
		// Builds a format from just the three deciding fields so this overload can use the same
		// cache; other fields are left as the builder has them.
		AudioMediaFormat.Builder formatBuilder = new AudioMediaFormat.Builder();
		formatBuilder.bitsPerSample = bitsPerSample;
		formatBuilder.signed = isSigned;
		formatBuilder.bigEndian = bigEndian;
		AudioMediaFormat format = formatBuilder.build();

		AudioFloatConverter conv = (AudioFloatConverter) converters.get(format);

		if (conv == null)
		{
			if (format.bitsPerSample == 8 && !format.signed)
				conv = new AudioFloatConversion8U();
			else if (format.bitsPerSample == 16 && format.signed && !format.bigEndian)
				conv = new AudioFloatConversion16SL();
			converters.put(format, conv);
		}
		return conv;
	}

	public byte[] toByteArray(float[] in_buff, int in_offset, int in_len, byte[] out_buff)
	{
		return toByteArray(in_buff, in_offset, in_len, out_buff, 0);
	}

	public abstract byte[] toByteArray(float[] in_buff, int in_offset, int in_len, byte[] out_buff, int out_offset);

	public byte[] toByteArray(float[] in_buff, int in_len, byte[] out_buff)
	{
		return toByteArray(in_buff, 0, in_len, out_buff, 0);
	}

	public byte[] toByteArray(float[] in_buff, int in_len, byte[] out_buff, int out_offset)
	{
		return toByteArray(in_buff, 0, in_len, out_buff, out_offset);
	}

	public byte[] toByteArray(float[] in_buff, byte[] out_buff)
	{
		return toByteArray(in_buff, 0, in_buff.length, out_buff, 0);
	}

	public float[] toFloatArray(byte[] in_buff, int in_offset, float[] out_buff, int out_len)
	{
		return toFloatArray(in_buff, in_offset, out_buff, 0, out_len);
	}

	public abstract float[] toFloatArray(byte[] in_buff, int in_offset, float[] out_buff, int out_offset, int out_len);

	public float[] toFloatArray(byte[] in_buff, float[] out_buff)
	{
		return toFloatArray(in_buff, 0, out_buff, 0, out_buff.length);
	}

	public float[] toFloatArray(byte[] in_buff, float[] out_buff, int out_len)
	{
		return toFloatArray(in_buff, 0, out_buff, 0, out_len);
	}

	public float[] toFloatArray(byte[] in_buff, float[] out_buff, int out_offset, int out_len)
	{
		return toFloatArray(in_buff, 0, out_buff, out_offset, out_len);
	}

	// 16-bit signed, little endian
	private static class AudioFloatConversion16SL extends AudioFloatConverter
	{
		public byte[] toByteArray(float[] in_buff, int in_offset, int in_len, byte[] out_buff, int out_offset)
		{
			int ioffset = in_offset;
			int ooffset = out_offset;
			// len is an end index, not a count. Each float yields two bytes, so out_buff needs 2 *
			// in_len bytes from out_offset.
			int len = in_offset + in_len;
			while (ioffset < len)
			{
				// Scales by 32767 and truncates, then writes the low byte first. For example, 0.5
				// gives 16383 (0x3FFF), written as 0xFF then 0x3F. Inputs beyond ±1 are not
				// clamped, and only the low 16 bits are written.
				int x = (int) (in_buff[ioffset++] * 32767.0);
				out_buff[ooffset++] = (byte) x;
				out_buff[ooffset++] = (byte) (x >>> 8);
			}
			return out_buff;
		}

		public float[] toFloatArray(byte[] in_buff, int in_offset, float[] out_buff, int out_offset, int out_len)
		{
			int ioffset = in_offset;
			int ooffset = out_offset;
			// The loop counts output floats and reads two bytes per float.
			int len = out_offset + out_len;
			while (ooffset < len)
			{
				// Java evaluates the two ioffset++ left to right, so the first byte is the low
				// one. The short cast restores the sign. Bytes 0xFF, 0x3F give 16383, which
				// becomes about 0.49998 after multiplying by roughly 1/32767.
				int x = (short) (in_buff[ioffset++] & 255 | in_buff[ioffset++] << 8);
				out_buff[ooffset++] = x * 3.051851e-05f;
			}
			return out_buff;
		}
	}

	// 8-bit unsigned
	private static class AudioFloatConversion8U extends AudioFloatConverter
	{
		public byte[] toByteArray(float[] in_buff, int in_offset, int in_len, byte[] out_buff, int out_offset)
		{
			int ioffset = in_offset;
			int ooffset = out_offset;
			int len = in_len;
			while (len-- > 0)
			{
				// Maps -1..1 onto 0..254 around 127, truncating. For example, 0.5 gives 63.5 + 127
				// = 190.5, stored as 190.
				int x = (int) (in_buff[ioffset++] * 127.0f + 127.0f);
				out_buff[ooffset++] = (byte) x;
			}
			return out_buff;
		}

		public float[] toFloatArray(byte[] in_buff, int in_offset, float[] out_buff, int out_offset, int out_len)
		{
			int ioffset = in_offset;
			int ooffset = out_offset;
			int len = out_len;
			while (len-- > 0)
				out_buff[ooffset++] = ((in_buff[ioffset++] & 255) - 127) * 0.007874016f;
			return out_buff;
		}
	}
}
