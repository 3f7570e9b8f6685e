/*
 * Holds one game's patch details (name, path, serial, CRC and cover path) and derives its pnach
 * path from the CRC.
 */
package app.ui.handlers;

import java.nio.file.Path;

import xyz.calvevia.android.NativeLibrary;

public class PatchFile
{
	public String name;
	public String path;
	public String serial;
	public int crc;

	public String coverPath;

	public PatchFile(String name, String path, String serial, int crc, String coverPath)
	{
		this.name = name;
		this.path = path;
		this.serial = serial;
		this.crc = crc;

		this.coverPath = coverPath;
	}

	/**
	 * CRC 0 means no pnach file: getPnachPath returns null and hasPnach returns false.
	 */
	public Path getPnachPath()
	{
		return crc != 0 ? NativeLibrary.getPnachPath(crc) : null;
	}

	/**
	 * Unlike getPnachPath, this also needs a non-null path; the pnach file itself is not checked.
	 */
	public boolean hasPnach()
	{
		return crc != 0 && path != null;
	}
}
