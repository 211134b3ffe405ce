/*
 * Moves raw integer samples to and from PCM bytes with no scaling, for the same two layouts as the
 * float converter. It uses the same lazily built, synchronized per-format cache, where unmatched
 * formats map to null. The overloads forward to the two abstract five-argument methods.
 */
package ixlevel.audio.processing.utils;

import java.util.HashMap;
import java.util.Map;

import ixlevel.audio.AudioMediaFormat;

public abstract class AudioIntConverter
{
	protected AudioIntConverter()
	{
	}

	private static Map converters = null;

	public static synchronized AudioIntConverter getConverter(AudioMediaFormat format)
	{
		if (converters == null)
			converters = new HashMap();

		AudioIntConverter conv = (AudioIntConverter) converters.get(format);

		if (conv == null)
		{
			// Same selection as the float converter: only 8-bit unsigned and 16-bit signed
			// little-endian get an instance.
			if (format.bitsPerSample == 8 && !format.signed)
				conv = new AudioIntConversion8U();
			else if (format.bitsPerSample == 16 && format.signed && !format.bigEndian)
				conv = new AudioIntConversion16SL();
			converters.put(format, conv);
		}
		return conv;
	}

	public byte[] toByteArray(int[] in_buff, int in_offset, int in_len, byte[] out_buff)
	{
		return toByteArray(in_buff, in_offset, in_len, out_buff, 0);
	}

	public abstract byte[] toByteArray(int[] in_buff, int in_offset, int in_len, byte[] out_buff, int out_offset);

	public byte[] toByteArray(int[] in_buff, int in_len, byte[] out_buff)
	{
		return toByteArray(in_buff, 0, in_len, out_buff, 0);
	}

	public byte[] toByteArray(int[] in_buff, int in_len, byte[] out_buff, int out_offset)
	{
		return toByteArray(in_buff, 0, in_len, out_buff, out_offset);
	}

	public byte[] toByteArray(int[] in_buff, byte[] out_buff)
	{
		return toByteArray(in_buff, 0, in_buff.length, out_buff, 0);
	}

	public int[] toIntArray(byte[] in_buff, int in_offset, int[] out_buff, int out_len)
	{
		return toIntArray(in_buff, in_offset, out_buff, 0, out_len);
	}

	public abstract int[] toIntArray(byte[] in_buff, int in_offset, int[] out_buff, int out_offset, int out_len);

	public int[] toIntArray(byte[] in_buff, int[] out_buff)
	{
		return toIntArray(in_buff, 0, out_buff, 0, out_buff.length);
	}

	public int[] toIntArray(byte[] in_buff, int[] out_buff, int out_len)
	{
		return toIntArray(in_buff, 0, out_buff, 0, out_len);
	}

	public int[] toIntArray(byte[] in_buff, int[] out_buff, int out_offset, int out_len)
	{
		return toIntArray(in_buff, 0, out_buff, out_offset, out_len);
	}

	// 16-bit signed, little endian
	private static class AudioIntConversion16SL extends AudioIntConverter
	{
		public byte[] toByteArray(int[] in_buff, int in_offset, int in_len, byte[] out_buff, int out_offset)
		{
			int ioffset = in_offset;
			int ooffset = out_offset;
			int len = in_offset + in_len;
			while (ioffset < len)
			{
				// Writes the low byte and then bits 8 to 15, so 0x1234 becomes 0x34, 0x12. Higher
				// bits of the int are dropped.
				out_buff[ooffset++] = (byte) in_buff[ioffset];
				out_buff[ooffset++] = (byte) (in_buff[ioffset++] >>> 8);
			}
			return out_buff;
		}

		public int[] toIntArray(byte[] in_buff, int in_offset, int[] out_buff, int out_offset, int out_len)
		{
			int ioffset = in_offset;
			int ooffset = out_offset;
			int len = out_offset + out_len;
			while (ooffset < len)
				out_buff[ooffset++] = in_buff[ioffset++] & 255 | in_buff[ioffset++] << 8;
			return out_buff;
		}
	}

	// 8-bit unsigned
	private static class AudioIntConversion8U extends AudioIntConverter
	{
		public byte[] toByteArray(int[] in_buff, int in_offset, int in_len, byte[] out_buff, int out_offset)
		{
			int ioffset = in_offset;
			int ooffset = out_offset;
			int len = in_len;
			while (len-- > 0)
				out_buff[ooffset++] = (byte) in_buff[ioffset++];
			return out_buff;
		}

		public int[] toIntArray(byte[] in_buff, int in_offset, int[] out_buff, int out_offset, int out_len)
		{
			int ioffset = in_offset;
			int ooffset = out_offset;
			int len = out_len;
			while (len-- > 0)
				out_buff[ooffset++] = in_buff[ioffset++] & 255;
			return out_buff;
		}
	}
}
