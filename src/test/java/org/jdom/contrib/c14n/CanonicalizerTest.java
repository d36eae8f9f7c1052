/*
 * Checks that Canonicalizer sorts namespace declarations by prefix, then attributes by namespace
 * URI with unprefixed z first. It expands empty elements into start and end tags, and repeats a
 * declaration on each sibling that uses it.
 */
package org.jdom.contrib.c14n;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.jdom.input.SAXBuilder;
import org.junit.Test;

/**
 * Canonical form as the hash request digests it.
 */
public class CanonicalizerTest {

	@Test
	public void attributesAndNamespacesAreOrderedAndScoped() throws Exception {
		String xml = "<r xmlns:b=\"urn:b\" xmlns:a=\"urn:a\" z=\"1\" b:y=\"2\" a:x=\"3\">"
				+ "<a:c/><x:p xmlns:x=\"urn:x\"/><x:q xmlns:x=\"urn:x\"/></r>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Canonicalizer(out).write(new SAXBuilder().build(new StringReader(xml)));
		assertEquals("<r xmlns:a=\"urn:a\" xmlns:b=\"urn:b\" z=\"1\" a:x=\"3\" b:y=\"2\"><a:c></a:c>"
				+ "<x:p xmlns:x=\"urn:x\"></x:p><x:q xmlns:x=\"urn:x\"></x:q></r>", out.toString("UTF-8"));
	}
}
