/*
 * Stand-in for the JSON array class of the maker's JSON library, which cannot be had here.
 * It holds only what ImpRestServices calls; json-simple does the parsing and printing.
 */
package com.ibm.json.java;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONArray extends org.json.simple.JSONArray {
	public static JSONArray parse(String text) throws ParseException {
		return (JSONArray) new JSONParser().parse(text, JSONObject.CONTAINERS);
	}
}
