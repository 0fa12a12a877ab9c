/*
 * Checks ShallowReflectionSAX, which turns XML into a list of Station objects. Each element named
 * "station" becomes one record. Each child element calls the setter of the same name, and its text
 * is converted to the setter's parameter type. _getXMLBindings lets an element name differ from
 * the property name. The object passed to the constructor is filled by the first record. The tests
 * cover type conversion, bad and empty values, namespace prefixes, whitespace and stray fields,
 * and parallel date parsing.
 */
package com.zaltador.core.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.Test;

public class SAXReflectionParserTest {

	/**
	 * The bean the parser fills; its setters decide what types the text must be converted to.
	 */
	public static class Station {
		String name;
		/**
		 * Starting at -1 shows when a bad value leaves the field untouched.
		 */
		int count = -1;
		double ratio;
		boolean active;
		Integer boxed;
		BigDecimal amount;
		Date when;
		String code;

		public void setName(String name) { this.name = name; }
		public void setCount(int count) { this.count = count; }
		public void setRatio(double ratio) { this.ratio = ratio; }
		public void setActive(boolean active) { this.active = active; }
		public void setBoxed(Integer boxed) { this.boxed = boxed; }
		public void setAmount(BigDecimal amount) { this.amount = amount; }
		public void setWhen(Date when) { this.when = when; }
		public void setCode(String code) { this.code = code; }
		/**
		 * Pairs an element name with a property name, so station-code fills code.
		 */
		public String[][] _getXMLBindings() { return new String[][] { { "station-code", "code" } }; }
	}

	/**
	 * Prepends an XML declaration and parses the UTF-8 bytes, with station as the record element.
	 */
	private static List<Station> parse(Station first, String body) throws Exception {
		return new ShallowReflectionSAX<Station>(first, "station").parseList(("<?xml version=\"1.0\"?>" + body).getBytes("UTF-8"));
	}

	@Test
	public void settersByElementNameAndType() throws Exception {
		Station first = new Station();
		List<Station> list = parse(first, "<stations>"
				+ "<station><name> A &amp;amp; B </name><count> 42 </count><ratio>2.5</ratio><active>TRUE</active>"
				+ "<boxed>7</boxed><amount>12.340</amount><when>2015-03-04 05:06:07</when><station-code>X9</station-code></station>"
				+ "<station><count>oops</count><when>2015-03-04T05:06:07.890</when><unknown>1</unknown><name></name></station>"
				+ "<station><when>1000</when><active>yes</active></station>"
				+ "</stations>");
		assertEquals(3, list.size());
		Station a = list.get(0);
		// The first record fills the object passed in rather than a new one.
		assertSame(first, a);
		// The XML text "&amp;amp;" arrives as "&amp;" and is decoded once more to "&", while the
		// leading and trailing spaces stay.
		assertEquals(" A & B ", a.name);
		// " 42 " becomes 42, so number text is trimmed before conversion, and "TRUE" sets active
		// regardless of case.
		assertEquals(42, a.count);
		assertEquals(2.5, a.ratio, 0.0);
		assertTrue(a.active);
		assertEquals(Integer.valueOf(7), a.boxed);
		assertEquals(new BigDecimal("12.340"), a.amount);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2015-03-04 05:06:07"), a.when);
		assertEquals("X9", a.code);

		Station b = list.get(1);
		// "oops" cannot become an int, so count keeps its -1 and parsing goes on; an empty name
		// leaves null, and the unknown element is skipped.
		assertEquals(-1, b.count);
		assertNull(b.name);
		// A date with a T and milliseconds is also accepted.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse("2015-03-04T05:06:07.890"), b.when);

		Station c = list.get(2);
		// A bare number is taken as epoch milliseconds, and "yes" does not count as true.
		assertEquals(new Date(1000L), c.when);
		assertFalse(c.active);
	}

	@Test
	public void namespacedElementsBindByLocalName() throws Exception {
		List<Station> list = parse(new Station(), "<s:stations xmlns:s=\"urn:stations\">"
				+ "<s:station><s:name>N</s:name></s:station><s:station><s:count>3</s:count></s:station></s:stations>");
		assertEquals(2, list.size());
		assertEquals("N", list.get(0).name);
		assertEquals(3, list.get(1).count);
	}

	@Test
	public void indentedRecordsAndFieldsOutsideThem() throws Exception {
		List<Station> list = parse(new Station(), "<stations>\n <station>\n  <name>A</name>\n </station>\n <count>1</count>\n</stations>");
		// Whitespace text between elements is ignored, and the count after the record closes
		// creates no extra record.
		assertEquals(1, list.size());
		assertEquals("A", list.get(0).name);
	}

	@Test
	public void datesParseInParallel() throws Exception {
		Date want = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2015-03-04 05:06:07");
		// Runs 4000 conversions across threads, and each must give the same instant as a date
		// parsed on its own.
		assertTrue(IntStream.range(0, 4000).parallel().allMatch(i -> {
			Station s = new Station();
			// Calls setValue directly with a property name and text, with no XML involved.
			new ShallowReflectionSAX<Station>(s, "station").setValue(s, "when", "2015-03-04 05:06:07");
			return want.equals(s.when);
		}));
	}
}
