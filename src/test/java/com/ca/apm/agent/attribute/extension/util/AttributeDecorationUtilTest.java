/*
 * Checks two AttributeDecorationUtil helpers: flattening a JSON configuration to path=value lines
 * and reading them back as decoration.* properties must give an equal Configuration, and
 * escapeString must replace reserved characters, cut long text and turn null into empty.
 */
package com.ca.apm.agent.attribute.extension.util;

import static org.junit.Assert.assertEquals;

import com.ca.apm.agent.attribute.extension.model.Configuration;
import com.google.gson.JsonParser;

import java.util.Properties;

import org.junit.Test;

public class AttributeDecorationUtilTest {

	@Test
	public void flattenedJsonReadsBackAsTheSameConfiguration() {
		String json = "{\"systemProperties\":[\"java.version\",\"user.name\"],"
				+ "\"staticAttributeConfiguration\":[{\"attributeName\":\"team\",\"value\":\"a=b\"}"
				// eleven elements, so index 10 has to come after 2
				+ ",{\"attributeName\":\"t\"}".repeat(9) + ",{\"attributeName\":\"last\",\"value\":\"10\"}],"
				+ "\"externalFileConfiguration\":[{\"fileName\":\"x.txt\",\"delimiter\":\"=\"},{\"fileName\":\"y.txt\",\"prefix\":\"y\"}]}";
		Properties properties = new Properties();
		for (String line : AttributeDecorationUtil.flattenJson(JsonParser.parseString(json))) {
			// Split at the first = only, so the value a=b of team stays whole.
			int equals = line.indexOf('=');
			properties.setProperty("decoration." + line.substring(0, equals), line.substring(equals + 1));
		}
		// A key without the decoration. prefix, which fromProperties has to ignore for the two
		// configurations to compare equal.
		properties.setProperty("other.systemProperties.0", "java.home");
		assertEquals(AttributeDecorationUtil.toJSON(AttributeDecorationUtil.fromJSON(json, Configuration.class)),
				AttributeDecorationUtil.toJSON(AttributeDecorationUtil.fromProperties(properties, Configuration.class)));
	}

	@Test
	public void escapeStringReplacesTheListedCharactersAndCutsAt128() {
		assertEquals("a_b_c_d_e_f_g_h_i_j_k_l_m_n.", AttributeDecorationUtil.escapeString("a(b)c\\d/e$f{g}h*i=j&k^l:m|n."));
		// 200 x characters come back cut to 128.
		assertEquals(128, AttributeDecorationUtil.escapeString(new String(new char[200]).replace('\0', 'x')).length());
		assertEquals("", AttributeDecorationUtil.escapeString(null));
	}
}
