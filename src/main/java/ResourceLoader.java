import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceLoader
{
	// Loads resources by id, either from standalone .res files or from .pak
	// archives

	private static int currentPak = -1;
	private static DataInputStream pakStream;
	private static int[] offsets;
	private static int[] sizes;
	private static int streamPos;

	/**
	 * The high 16 bits select a pack and the low 16 bits an entry. For example, 0x20005 reads
	 * entry 5 of /2.pak, and pack 0 reads /5.res instead. Returns null for id -1 or on any
	 * failure.
	 */
	public static byte[] loadResource(int id)
	{
		if(id == -1)
			return null;

		int index   = id & 0xffff;
		int packId  = (id >> 16) & 0xffff;
		byte[] data = null;

		try
		{
			if(packId == 0)
			{
				// Standalone resource files start with a 4-byte header to skip

				data = readFileBytes((new StringBuffer().append(index).append(".res")).toString(), true);
			}
			else
			{
				if(currentPak != packId)
					openPak(packId);

				int offset = offsets[index];
				int size   = sizes[index];

				// The stream only moves forward. An offset behind the current position reopens the
				// pak and skips from its start, so pak offsets are counted from the file start.
				if(pakStream != null && streamPos <= offset)
				{
					// Stream is at or before the offset, so skip forward instead
					// of re-opening the pak and skipping forward

					pakStream.skip(offset - streamPos);
				}
				else
				{
					pakStream.close();

					pakStream = new DataInputStream(AppContext.midlet.getClass().getResourceAsStream((new StringBuffer()).append("/").append(packId).append(".pak").toString()));
					pakStream.skipBytes(offset);
				}

				data = new byte[size];
				pakStream.readFully(data);
				// Records the position so the next read can skip forward from here.
				streamPos = offset + size;
			}
		}
		catch(Exception _ex)
		{
		}

		return data;
	}

	public static boolean isEnabled()
	{
		return false;
	}

	public static DataInputStream openStream(int id)
	{
		return new DataInputStream(new ByteArrayInputStream(loadResource(id)));
	}

	public static byte[] readFile(String fileName)
	{
		return readFileBytes(fileName, false);
	}

	/**
	 * With skipHeader set, the first 4 bytes are dropped. A missing resource or a read error
	 * returns null.
	 */
	private static byte[] readFileBytes(String fileName, boolean skipHeader)
	{
		// Reads bytes from standalone file and return as byte array

		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			InputStream inputStream = AppContext.midlet.getClass().getResourceAsStream((new StringBuffer()).append("/").append(fileName).toString());

			if(skipHeader)
				inputStream.skip(4L);

			int byteRead;
			while((byteRead = inputStream.read()) != -1)
				buffer.write(byteRead);

			inputStream.close();

			return buffer.toByteArray();
		}
		catch(Exception _ex)
		{
			return null;
		}
	}

	private static void closePak()
	{
		currentPak = -1;
		offsets = null;
		sizes   = null;

		try
		{
			if(pakStream != null)
			{
				pakStream.close();
				pakStream = null;
			}
		}
		catch(Exception _ex)
		{
		}

		System.gc();
	}

	/**
	 * Only one pak is open at a time. Its header is a short count followed by 12 bytes per entry:
	 * an unused int, the offset, and the size.
	 */
	private static void openPak(int packId)
	{
		if(currentPak != -1)
			closePak();

		currentPak = packId;
		pakStream  = new DataInputStream(AppContext.midlet.getClass().getResourceAsStream((new StringBuffer()).append("/").append(packId).append(".pak").toString()));

		try
		{
			// read number of resources and the array for its offsets and sizes

			short size = pakStream.readShort();

			offsets = new int[size];
			sizes   = new int[size];

			for(int i = 0; i < size; ++i)
			{
				pakStream.readInt(); // number, which we don't need

				offsets[i] = pakStream.readInt();
				sizes[i]   = pakStream.readInt();
			}

			// The header ends here. For example, 10 entries end at byte 2 + 120 = 122.
			streamPos = 2 + size * 12;
		}
		catch(Exception _ex)
		{
		}
	}

}
