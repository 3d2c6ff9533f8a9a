/*
 * Static helpers used across the app: bounded random integers, linear membership checks on lists,
 * splitting a full name at its first space, a country gate, a notification-type filter for opening
 * video, and error text formatting. The country gate reads the persisted flag from SharedPrefs on
 * every call.
 */
package uk.co.ee.soldatia.helpers;

import android.util.Pair;

import java.util.List;
import java.util.Random;

public class Utils
{
	public static final boolean ALL_COUNTRIES_ENABLED = false;
	private static Random rand = new Random();
	private static final String[] sAllowedCountries = {"United Kingdom"};
	private static final int[] sRejectedTypes = {2, 5 ,6};
	
	/**
	 * Both bounds are inclusive: randInt(1, 3) calls nextInt(3) and adds 1, giving 1, 2 or 3; max
	 * must not be below min or nextInt rejects the bound.
	 */
	public static int randInt(int min, int max)
	{
		return rand.nextInt((max - min) + 1) + min;
	}

	public static boolean arrayHasIntegerValue(List<Integer> list, Integer valueToCheck)
	{
		boolean result = false;
		
		for (Integer val : list)
		{
			if (val.intValue() == valueToCheck.intValue())
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	public static boolean arrayHasStringValue(List<String> list, String valueToCheck)
	{
		boolean result = false;
		
		for (String val : list)
		{
			if (val.equals(valueToCheck))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Splits at the first space only, and the second part keeps that space, so "Ann Lee" gives
	 * ("Ann", " Lee"); a name with no space gives the whole name and an empty second part.
	 */
	public static Pair<String, String> splitName(String name)
	{
		Pair<String, String> pair;
		int firstWhitespaceIndex = name.indexOf(" ");
		
		if (firstWhitespaceIndex == -1)
		{
			pair = new Pair<String, String>(name, "");
		}
		else
		{
			String firstName = name.substring(0, firstWhitespaceIndex);
			String lastName = name.substring(firstWhitespaceIndex);
			
			pair = new Pair<String, String>(firstName, lastName);
		}
		
		return pair;
	}
	
	/**
	 * Allowed when the constant or the stored preference enables all countries, otherwise when
	 * some allowed entry contains the given name, so a partial name such as "Kingdom" also passes.
	 */
	public static boolean isCountryAllowed(String countryName)
	{
		boolean allowed = ALL_COUNTRIES_ENABLED || SharedPrefs.isAllCountriesEnabled();
		
		for (String country : sAllowedCountries)
		{
			if (country.contains(countryName))
			{
				allowed = true;
				break;
			}
		}
		
		return allowed;
	}
	
	/**
	 * Returns false only for notification types listed in sRejectedTypes.
	 */
	public static boolean isOpenVideoAllowed(int notificationType)
	{
		boolean result = true;
		
		for (int rejectedType : sRejectedTypes)
		{
			if (rejectedType == notificationType)
			{
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * No space precedes the bracket: ("Failed", "code", 42) gives "Failed(code: 42)".
	 */
	public static String getErrorString(String errorMessage, String errorCodeString, int errorCode)
	{
		return errorMessage + "(" + errorCodeString + ": " + errorCode + ")";
	}
}
