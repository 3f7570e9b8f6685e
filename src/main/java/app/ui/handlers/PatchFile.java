package app.ui.handlers;

import java.nio.file.Path;

import xyz.calvevia.android.NativeLibrary;

public class PatchFile
{
	public String name;
	public String path;
	public String crc;
	public int slot;

	public String pnachFile;

	public PatchFile(String name, String path, String crc, int slot, String pnachFile)
	{
		this.name = name;
		this.path = path;
		this.crc = crc;
		this.slot = slot;

		this.pnachFile = pnachFile;
	}

	/**
	 * Slot 0 means no pnach slot: getPnachPath returns null and hasPnach returns false.
	 */
	public Path getPnachPath()
	{
		return slot != 0 ? NativeLibrary.getPnachPath(slot) : null;
	}

	public boolean hasPnach()
	{
		return slot != 0 && path != null;
	}
}
