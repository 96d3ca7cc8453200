/*
 * Stand-in for the JSON object class of the maker's JSON library, which cannot be had here.
 * It holds only what ImpRestServices calls; json-simple does the parsing and printing.
 */
package com.ibm.json.java;

import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONObject extends org.json.simple.JSONObject {
	// builds these stand-in types at every depth of a parsed text
	static final ContainerFactory CONTAINERS = new ContainerFactory() {
		public Map createObjectContainer() {
			return new JSONObject();
		}

		public List creatArrayContainer() {
			return new JSONArray();
		}
	};

	public static JSONObject parse(String text) throws ParseException {
		return (JSONObject) new JSONParser().parse(text, CONTAINERS);
	}
}
