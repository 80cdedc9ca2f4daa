/*
 * Pairs a file with a display name. Equality and hash code use only the file, so the same file
 * under two names counts as one entry; toString shows the name followed by the path in brackets.
 */
package raltavio.gui;

import java.io.File;

public class RecentFile 
{
	public final File file;
	public final String name;

	public RecentFile(File file, String name)
	{
		this.file = file;
		this.name = name;
	}


	@Override
	public int hashCode()
	{
		return file.hashCode();
	}

	@Override
	public boolean equals(Object other)
	{
		if (other instanceof RecentFile)
			return (((RecentFile) other).file.equals(this.file));
		return false;
	}

	@Override
	public String toString()
	{
		return name + " [" + file.getPath() + "]";
	}
}
