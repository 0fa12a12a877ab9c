/*
 * Checks that Positioning and ValueType each resolve from their numeric code and from their label,
 * and return null for an unknown code or label.
 */
package org.sytabex.core.descriptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DescriptorLookupTest {

	@Test
	public void positioningByCodeAndLabel() {
		for (Positioning p : Positioning.values()) {
			assertEquals(p, Positioning.getPositioning(p.getCode()));
			assertEquals(p, Positioning.getPositioning(p.getLabel().toUpperCase()));
		}
		// Label lookup ignores case, so lowercase and mixed case match as well.
		assertEquals(Positioning.MOBILE, Positioning.getPositioning("mobile"));
		assertNull(Positioning.getPositioning(4));
		assertNull(Positioning.getPositioning("nowhere"));
	}

	@Test
	public void valueTypeByCodeAndLabel() {
		for (ValueType t : ValueType.values()) {
			assertEquals(t, ValueType.getValueType(t.getCode()));
			assertEquals(t, ValueType.getValueType(t.getLabel().toUpperCase()));
		}
		assertEquals(ValueType.DOUBLE, ValueType.getValueType("Double"));
		assertNull(ValueType.getValueType(9));
		assertNull(ValueType.getValueType("char"));
	}
}
