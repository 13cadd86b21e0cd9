package ru.norvavik.util;

/**
 * Command line option. It has a full name (started with "--"), a short name
 * (started with "-") and, unless it is a flag, the value that follows it in
 * the command line.
 */
public class ArgOption
{
	/** Full name of the option, with its leading "--" */
	private String name;
	/** Short name of the option, with its leading "-" */
	private String shortName;
	/** true if the option takes no value */
	private boolean nullValue;
	/** Value assigned from the command line */
	private String value;

	/**
	 * Creates an option.
	 * 
	 * @param name		full name of the option
	 * @param shortName	short name of the option
	 * @param nullValue	true if the option is a flag without value
	 */
	public ArgOption(String name, String shortName, boolean nullValue)
	{
		this.name = name;
		this.shortName = shortName;
		this.nullValue = nullValue;
	}

	public String getName()
	{
		return name;
	}

	public String getShortName()
	{
		return shortName;
	}

	public boolean isNullValue()
	{
		return nullValue;
	}

	/**
	 * Assigns the value given in the command line.
	 * 
	 * @param value	value of the option
	 */
	public void assign(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}
