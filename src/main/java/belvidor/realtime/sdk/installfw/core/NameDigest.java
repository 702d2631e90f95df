/*
 * Gives the MD5 digest of the UTF-8 bytes of a name as 32 lower-case hexadecimal characters. A
 * null name is digested as the text "null" through String.valueOf.
 */
package belvidor.realtime.sdk.installfw.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The lower-case hexadecimal MD5 digest of a name.
 */
public class NameDigest
{
	private final String name;

	public NameDigest(String name)
	{
		this.name = name;
	}

	public String digest()
	{
		try
		{
			byte[] bytes = MessageDigest.getInstance("MD5").digest(String.valueOf(name).getBytes(StandardCharsets.UTF_8));
			StringBuilder buffer = new StringBuilder();

			for (byte b : bytes)
			{
				// The mask turns each signed byte into 0 to 255, so a byte of -1 prints as "ff".
				buffer.append(String.format("%02x", b & 0xff));
			}

			return buffer.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new InstallException("MD5 is not available.", Project.Severity.ERROR, e);
		}
	}
}
