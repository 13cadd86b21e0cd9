package ru.norvavik.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Representation of user's command line. This class checks
 * command line on correctness. First of all, this class parses user's
 * command line in accordance with input list of possible options. If command
 * line has an unknown option or the count of strings is out of the allowed
 * range, the constructor throws <i>IncorrectCmdException</i> exception.
 * Strings that are not options are added to the arguments list.
 * 
 * An option is started with sign "-", after sign "-" is short name of option.
 * If short name of option has length more than 4, an exception is thrown.
 * An option started with sign "--" is a full name of option.
 *
 */
public class CommandRepresentation
{
	/** Contains recognized options from command line */
	private List<ArgOption> acceptedOptions;
	/** Contains recognized arguments from command line */
	private List<String> acceptedArguments;
	/** Options iterator */
	private Iterator<ArgOption> optionIter;
	/** Arguments iterator */
	private Iterator<String> argumentIter;
	
	
	/**
	 * Process command line's arguments. Take its array of string,
	 * string that specified in user's command line
	 * 
	 * @param args	argument of command line 
	 * @throws IncorrectCmdException thrown parser meet unknown argument style
	 */
	public CommandRepresentation(String[] args, List<ArgOption> optList,
			int maxOptNum, int minOptNum, int maxArgNum, int minArgNum) throws IncorrectCmdException
	{
		acceptedOptions = new LinkedList<ArgOption>();
		acceptedArguments = new ArrayList<String>();
			
		// The limits apply to the raw string count, and an option's value counts as a string too.
		// Example: min 1+1 and max 2+2 accept 2 to 4 strings.
		if (minOptNum + minArgNum <= args.length && maxOptNum + maxArgNum >= args.length) //checking minimal and maximal count of arguments
		{
			for (int i = 0; i < args.length; i ++)
			{
				String current = args[i];
				if (current.startsWith("-")) // option checking and processing
				{
					if (current.startsWith("--")) // full name option processing
					{
						// Names are compared exactly as typed, so a full name in the list must
						// include the leading "--".
						ArgOption accepted = getOptionFromList(optList, current, true);
						if (accepted != null)
						{
							if(!accepted.isNullValue()) // if option has value, check it
							{
								if (i == args.length - 1) // no value - last argument is option
									throw new IncorrectCmdException("Option " + accepted.getName() + "has not value!");
								else
								{
									// The next string is always taken as the value, even if it
									// starts with "-". The option object from the input list is
									// changed and added, so a repeated option is added twice and
									// keeps the last value.
									accepted.assign(args[++i]);
								}
							}
						}
						else
						{
							throw new IncorrectCmdException("Incorrect option in command line!");
						}
						acceptedOptions.add(accepted);
					}
					else // shot name option processing
					{
						// The length includes the dash, so a short name has at most three
						// characters after it.
						if (current.length() > 4)
							throw new IncorrectCmdException("Incorrect short option name.");
						// Short names in the list must include the leading "-" to match.
						ArgOption accepted = getOptionFromList(optList, current, false);
						if (accepted != null)
						{
							if(!accepted.isNullValue()) // if option has value, check it
							{
								if (i == args.length - 1) // no value - last argument is option
									throw new IncorrectCmdException("Option " + accepted.getName() + "has not value!");
								else
								{
									accepted.assign(args[++i]);
								}
							}
						}
						else
						{
							throw new IncorrectCmdException("Incorrect option in command line!");
						}
						acceptedOptions.add(accepted);
					}
				}
				else // arguments processing
				{
					acceptedArguments.add(current.trim());
				}
			}
			// The iterators are made after parsing; changing the lists through the getters
			// afterwards makes them fail on their next use.
			optionIter = acceptedOptions.iterator();
			argumentIter = acceptedArguments.iterator();
		}
		else
		{
			throw new IncorrectCmdException("Incorrect count of argument.");
		}
	}

	
	/**
	 * Gets <i>List</i> object of <i>ArgOption</i> that contains command line options.
	 * 
	 * @return accepted options if list
	 */
	public List<ArgOption> getAcceptedOptions()
	{
		return acceptedOptions;
	}
	
	/**
	 * Gets <i>List</i> object of <i>String</i> that contains command line arguments
	 * 
	 * @return accepted arguments if list
	 */
	public List<String> getAcceptedArguments()
	{
		return acceptedArguments;
	}
	
	/**
	 * Gets array of strings that contain command line arguments
	 * 
	 * @return	array of strings contains command line arguments
	 */
	public String[] getAcceptedArgs()
	{
		String[] acceptedArgs = new String[acceptedArguments.size()];
		for (int i = 0; i < acceptedArguments.size(); i++)
			acceptedArgs[i] = acceptedArguments.get(i);
		return acceptedArgs;
	}
	
	/**
	 * Gets number of accepted options
	 * 
	 * @return number of accepted options
	 */
	public int getNumOfOpt()
	{
		return acceptedOptions.size();
	}
	
	/**
	 * Gets number of accepted arguments
	 * 
	 * @return number of accepted arguments
	 */
	public int getNumOfArgs()
	{
		return acceptedArguments.size();
	}
	
	/**
	 * Wraps java hasNext method for Iterator class
	 * 
	 * @return true if iterator has next element of options
	 */
	public boolean hasNextOpt()
	{
		return optionIter.hasNext();
	}
	
	/**
	 * Wraps java hasNext method for Iterator class
	 * 
	 * @return true if iterator has next element of arguments 
	 */
	public boolean hasNextArg()
	{
		return argumentIter.hasNext();
	}
	
	/**
	 * Wraps java next method for Iterator class
	 * 
	 * @return link to next option in list of options 
	 */
	public ArgOption nextOpt()
	{
		return optionIter.next();
	}
	
	/**
	 * Wraps java next method for Iterator class
	 * 
	 * @return link to next argument in list of arguments 
	 */
	public String nextArg()
	{
		return argumentIter.next();
	}
	
	/**
	 * Initializes options Iterator and arguments Iterator
	 */
	public void flush()
	{
		// Resets both walks to the first element; call it before iterating again.
		optionIter = acceptedOptions.iterator();
		argumentIter = acceptedArguments.iterator();
	}
	
	/**
	 * Check option in option list by name
	 *  
	 * @param name name of the option 
	 * @return true if the option is in command line
	 */
	public boolean containsOptionByName(String name)
	{
		// The name must be given with its dashes, as stored in the option.
		if (getOptionFromList(acceptedOptions, name, true) != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Get one of option from option list by name
	 * 
	 * @param name name of option that needed to get
	 * @return option with specified name
	 */
	public ArgOption getOptionByName(String name)
	{
		return getOptionFromList(acceptedOptions, name, true);
	}
	
	/**
	 * Check option in option list by short name
	 *  
	 * @param shortName short name of the option 
	 * @return true if the option is in command line
	 */
	public boolean containsOptionByShortName(String shortName)
	{
		if (getOptionFromList(acceptedOptions, shortName, false) != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Get one of option from option list by short name
	 * 
	 * @param shortName short name of option that needed to get
	 * @return option with specified short name
	 */
	public ArgOption getOptionByShortName(String shortName)
	{
		return getOptionFromList(acceptedOptions, shortName, false);
	}
	
	/**
	 * Gets option object from list of option by name
	 * 
	 * @param optList	list of options
	 * @param option	name of option
	 * @param fullName	true if the sting is full name, else short name
	 * @return	found option or null if there is no such option
	 */
	private ArgOption getOptionFromList(List<ArgOption> optList, String option, boolean fullName)
	{
		// The first match wins, so with duplicate names in the list only the earliest is found.
		if (fullName)
		{
			for (ArgOption argOpt : optList)
			{
				if (argOpt.getName().equals(option)) // full name option processing
				{
					return argOpt;
				}
			}
		}
		else
		{
			for (ArgOption argOpt : optList)
			{
				if (argOpt.getShortName().equals(option)) // short name option processing
				{
					return argOpt;
				}
			}
		}
		return null;
	}

}
