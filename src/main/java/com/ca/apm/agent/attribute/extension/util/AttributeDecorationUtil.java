/*
 * Static helpers for the attribute decoration extension. They include a reflection check that the
 * agent and server-call APIs it needs are present, and Gson-based conversions between JSON text,
 * Java objects and flat Properties. fromProperties(Properties, Class) builds a JSON tree from
 * "decoration."-prefixed keys through the two-argument fromProperties, which sorts keys first so
 * that arrays fill in index order. flattenJson goes the other way, turning a tree into
 * "path=value" lines. reportAttributes wraps the agent's attributes in a one-vertex graph and
 * serialises it. escapeString and the two log helpers prepare values and messages.
 */
package com.ca.apm.agent.attribute.extension.util;

import com.ca.apm.agent.attribute.extension.model.ATCAttribute;
import com.ca.apm.agent.attribute.extension.model.Graph;
import com.ca.apm.agent.attribute.extension.model.Vertex;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.IEventListener;
import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpCallClient;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AttributeDecorationUtil
{
    /**
     * The characters replaced by escapeString: ( ) \ / $ { } * = & ^ : and |.
     */
    private static final String INVALID_CHARACTER_REGEX = "[()\\\\/${}*=&^:|]";
    
    /**
     * Maximum length of an escaped value; longer results are cut to this many characters.
     */
    private static final int ESCAPED_STRING_LENGTH = 128;

    public static final String DECORATION_PROPERTIES_PREFIX = "decoration.";

    private AttributeDecorationUtil()
    {
    }

    /**
     * Any exception, whether the class or one of the three methods is missing, is logged and turns
     * the result to false. getMethod matches the exact parameter types, so a method with a
     * different signature also fails.
     */
    public static boolean checkApiCompatability(IModuleFeedbackChannel log)
    {
        boolean isCompatible = true;
        try
        {
            Class.forName("com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpCallClient");
            RemoteHttpCallClient.class.getMethod("doPatch", String.class, String.class, Map.class);
            RemoteHttpCallClient.class.getMethod("doPost", String.class, String.class, Map.class);
            IAgent.class.getMethod("addTransactionTraceEventPostProcessor", IEventListener.class);
        }
        catch (Exception e)
        {
            log.error("Automatic Attribute Decoration  field extension, can't find required API. Incompatiable Enterprise Manager or Agent version..");
            log.error("Automatic Attribute Decoration extension has been stopped");
            log.debug(e);
            isCompatible = false;
        }
        return isCompatible;
    }

    public static <T> T fromJSON(String json, Class<T> className)
    {
        return new Gson().fromJson(json, className);
    }

    public static <T> T fromJSON(Reader reader, Class<T> className)
    {
        return new Gson().fromJson(reader, className);
    }

    /**
     * Only properties whose keys start with "decoration." are used, with the prefix stripped. If
     * none match, the tree is null and Gson returns null rather than an empty object.
     */
    public static <T> T fromProperties(Properties properties, Class<T> className)
    {
        return new GsonBuilder().create().fromJson(AttributeDecorationUtil.fromProperties(DECORATION_PROPERTIES_PREFIX, properties), className);
    }

    /**
     * Example: {"a":{"b":["x","y"]}} yields "a.b.0=x" and "a.b.1=y". A JsonNull value matches none
     * of the three branches and produces no line.
     */
    public static List<String> flattenJson(JsonElement root)
    {
        List<String> ret = new ArrayList<String>();
        flattenJson(root, "", ret);
        return ret;
    }

    public static void flattenJson(JsonElement root, String path, List<String> collector)
    {
        if (root.isJsonPrimitive())
        {
            collector.add(path + "=" + root.getAsJsonPrimitive().getAsString());
        }
        else if (root.isJsonArray())
        {
            int index = 0;
            for (JsonElement e : root.getAsJsonArray())
            {
                // The dot is added only when the path is non-empty, so top-level keys carry no
                // leading separator. A bare top-level primitive yields "=value".
                flattenJson(e, path + (path.isEmpty() ? path : ".") + index, collector);
                index++;
            }
        }
        else if (root.isJsonObject())
        {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet())
            {
                flattenJson(e.getValue(), path + (path.isEmpty() ? path : ".") + e.getKey(), collector);
            }
        }
    }

    /**
     * Example: decoration.a.0=x and decoration.a.1=y become {"a":["x","y"]}, and decoration.b=z
     * adds "b":"z". Keys that are not Strings throw ClassCastException in the sort. The result is
     * null when no key carries the prefix.
     */
    public static JsonElement fromProperties(String prefix, Properties properties)
    {
        // first sort data
        JsonElement root = null;
        List<Map.Entry<Object, Object>> sorted = new ArrayList<Map.Entry<Object, Object>>(properties.entrySet());
        // Keys are compared segment by segment: array indices numerically and before names, names
        // case-insensitively, so "x.2" sorts before "x.10".
        Collections.sort(sorted, new Comparator<Map.Entry<Object, Object>>()
        {
            public int compare(Map.Entry<Object, Object> first, Map.Entry<Object, Object> second)
            {
                String[] keyOne = ((String) first.getKey()).split("\\.");
                String[] keyTwo = ((String) second.getKey()).split("\\.");
                for (int i = 0; i < Math.min(keyOne.length, keyTwo.length); i++)
                {
                    boolean numberOne = isNumber(keyOne[i]);
                    boolean numberTwo = isNumber(keyTwo[i]);
                    // Two numbers compare by BigInteger, so long digit runs do not overflow. If
                    // only one segment is numeric, Boolean.compare(numberTwo, numberOne) returns
                    // -1 when the first is numeric, which places indices before names.
                    int result = numberOne && numberTwo
                            ? new BigInteger(keyOne[i]).compareTo(new BigInteger(keyTwo[i]))
                            : numberOne != numberTwo ? Boolean.compare(numberTwo, numberOne)
                            : keyOne[i].compareToIgnoreCase(keyTwo[i]);
                    if (result != 0)
                    {
                        return result;
                    }
                }
                // When one key is a prefix of the other, the shorter sorts first, so "a" comes
                // before "a.b".
                return keyOne.length - keyTwo.length;
            }
        });
        // build json object
        for (Map.Entry<Object, Object> e : sorted)
        {
            String name = (String) e.getKey();
            // Keys without the prefix are skipped here, after sorting, so they still have to be
            // Strings.
            if (!name.startsWith(prefix))
            {
                continue;
            }
            name = name.substring(prefix.length());

            String[] splited = name.split("\\.");
            // create root

            if (root == null)
            {
                // The root's kind is fixed by the first surviving key in sorted order. A numeric
                // first segment makes the whole tree an array.
                root = isNumber(splited[0]) ? new JsonArray() : new JsonObject();
            }
            JsonElement current = root;

            // search
            for (int i = 0; i < splited.length - 1; i++)
            {
                String key = splited[i];
                String nextKey = splited[i + 1];

                JsonElement n = null;
                if (current.isJsonArray())
                {
                    JsonArray arr = current.getAsJsonArray();
                    // Array slots are reached by the numeric key, but new elements are appended,
                    // so indices only line up when they run 0, 1, 2 without gaps;
                    // a non-numeric key under an array throws NumberFormatException.
                    int index = Integer.valueOf(key);
                    n = (arr.size() > index) ? arr.get(index) : null;
                }
                else
                {
                    n = current.getAsJsonObject().get(key);
                }
                if (n == null)
                {
                    // A missing container is created as an array or an object depending on whether
                    // the segment after it is numeric.
                    n = isNumber(nextKey) ? new JsonArray() : new JsonObject();
                    if (current.isJsonArray())
                    {
                        current.getAsJsonArray().add(n);
                    }
                    else
                    {
                        current.getAsJsonObject().add(key, n);
                    }
                }
                current = n;
            }
            // value operation & primitive type, keep everything as string
            JsonPrimitive val = new JsonPrimitive((String) e.getValue());
            if (current.isJsonArray())
            {
                // Leaves under an array are appended, so the last segment's index is not used and
                // only its order counts.
                current.getAsJsonArray().add(val);
            }
            else
            {
                // A repeated leaf name replaces the earlier value in the object.
                current.getAsJsonObject().add(splited[splited.length - 1], val);
            }
        }
        return root;
    }

    /**
     * Digits only: an empty segment, a sign or a decimal point makes it non-numeric.
     */
    private static boolean isNumber(String s)
    {
        return s.matches("[0-9]+");
    }

    public static String toJSON(Object value)
    {
        return new Gson().toJson(value);
    }

    public static Reader fileReader(String jsonFileName) throws FileNotFoundException {
        return new FileReader(jsonFileName);
    }
    
    /**
     * Fills the caller's vertex and graph in place, replacing the graph's vertex list with just
     * this vertex and its edges with an empty list. Topology attributes are copied after the three
     * fixed keys, so they can override name, type and source ID. Example: triplet {"h","p","a"}
     * gives name "h|p|a" and vertex ID "AGENT:h|p|a".
     */
    public static String reportAttributes( Map<String, String> topologyAttributes, IAgent fAgent, Vertex vertex,  Graph graph)
	{
		ATCAttribute atcAttribute = new ATCAttribute();
		Map<String, String> attributes = new HashMap<String, String>();
		atcAttribute.setLayer("APM_INFRASTRUCTURE");
		List<Vertex> vertices = new  ArrayList<Vertex>();
		List<Map<String,String>> edges = new ArrayList<Map<String,String>>();

		String[] agentTriplet = fAgent.IAgent_getHostProcessAgentTriplet();
		String qualifiedAgent = agentTriplet[0] + "|" + agentTriplet[1] + "|" + agentTriplet[2];
		attributes.put("name", qualifiedAgent);
		attributes.put("type", "AGENT");
		attributes.put("TTPlugin.sourceID", "AutomaticAttributeDecoratorExtension");
		
		for(Map.Entry<String, String> entry : topologyAttributes.entrySet()){
			attributes.put(entry.getKey(),entry.getValue());
		}
		
		vertex.setId("AGENT:" + qualifiedAgent);
		vertex.setAttributes(attributes);

		vertices.add(vertex);

		graph.setVertices(vertices);
		graph.setEdges(edges);

		atcAttribute.setGraph(graph);

		return AttributeDecorationUtil.toJSON(atcAttribute);
	}
    
    /**
     * Null input yields an empty string. Otherwise each listed character becomes "_" before the
     * length cut, so "a/b:c" becomes "a_b_c".
     */
    public static String escapeString(String unescapedString) {
		String escapedString = "";
		
		if (unescapedString != null)
		{
			escapedString=unescapedString.replaceAll(INVALID_CHARACTER_REGEX, "_");

			if (escapedString.length()>ESCAPED_STRING_LENGTH)
			{
				return escapedString.substring(0, ESCAPED_STRING_LENGTH);	
			}
		}

		return escapedString;
	}

	/**
	 * Checks the level for the given module first, so nothing reaches the channel when info
	 * logging is off for it.
	 */
	public static void logInfo(IModuleFeedbackChannel log, Module sModule, String infoMsg) {
		if (log.isInfoEnabled(sModule))
		{
			log.info(infoMsg);
		}
	}
	
	/**
	 * Same guard as logInfo, but at debug level.
	 */
	public static void logDebug(IModuleFeedbackChannel log, Module sModule, String debugMsg) {
		if (log.isDebugEnabled(sModule))
		{
			log.debug(debugMsg);
		}
	}

}
