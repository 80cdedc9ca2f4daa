/*
 * Holds a team's name and short name. Equality and hash code use only the full name, so two
 * entries whose names match are equal even when their short names differ.
 */
package raltavio.gui;

public class RecentTeam
{
	private final String name;
	private final String shortName;

	public RecentTeam(String name, String shortName)
	{
		this.name = name;
		this.shortName = shortName;
	}

	public int hashCode()
	{
		return name.hashCode();
	}

	public boolean equals(Object other)
	{
		if (other instanceof RecentTeam)
			return (((RecentTeam) other).name.equals(name));
		return false;
	}

	public String getName()
	{
		return name;
	}

	public String getShortName()
	{
		return shortName;
	}
}
