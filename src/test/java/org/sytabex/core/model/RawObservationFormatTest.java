/*
 * Round-trips RawObservationData through the binary serializer and deserializer, their gzip
 * variants, the stream reader and JSON. record() fills every field, a location and each kind of
 * value array, so equality after a trip covers the whole format. Other tests damage serialized
 * bytes to exercise the deserializer's start-marker, end-marker and element-count checks, and
 * check the type enum's code lookup.
 */
package org.sytabex.core.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.sytabex.core.io.RawObservationDataReader;

public class RawObservationFormatTest {

	private final RawObservationDataSerializer<RawObservationData> serializer = new RawObservationDataSerializer<RawObservationData>();
	private final RawObservationDataDeserializer<RawObservationData> deserializer = new RawObservationDataDeserializer<RawObservationData>();

	/**
	 * Builds a record with every field set, with sensorId and time telling records apart. The
	 * arrays hold extremes such as Integer.MIN_VALUE and Long.MAX_VALUE, a negative zero and a
	 * null string, and each must come back exactly.
	 */
	static RawObservationData record(String sensorId, long time) {
		RawObservationData r = new RawObservationData();
		r.setType(RawObservationType.SESSION_START_UNUSUAL);
		r.setMeta1((short) 7);
		r.setStationId("station-1");
		r.setSensorId(sensorId);
		r.setAcquisitionTime(time);
		r.setAcquisitionDuration(60000L);
		r.setAcquisitionPeriod(120000L);
		Location loc = new Location("gps");
		loc.setLatitude(47.5);
		loc.setLongitude(-122.25);
		loc.setAltitude(12.5);
		loc.setBearing(90f);
		loc.setSpeed(1.5f);
		loc.setTime(time - 1);
		loc.setAccuracy(3f);
		r.setLocation(loc);
		r.setValues(new boolean[] { true, false });
		r.setValues(new byte[] { 1, -2, 3 });
		r.setValues(new short[] { -300, 300 });
		r.setValues(new int[] { Integer.MIN_VALUE, 42 });
		r.setValues(new long[] { Long.MAX_VALUE });
		r.setValues(new float[] { 1.25f, -0f });
		r.setValues(new double[] { Math.PI });
		r.setValues(new String[] { "a", null, "\u00e9\u4e2d" });
		return r;
	}

	@Test
	public void recordWithLocationAndEveryValueArraySurvivesSingleArrayAndGzip() throws IOException {
		RawObservationData a = record("s1", 1000L);
		RawObservationData b = record("s2", 2000L);
		// b leaves out the location and the double array, so the absent optional parts are covered
		// too.
		b.setLocation(null);
		b.setValues((double[]) null);

		RawObservationData single = deserializer.deserialize(new RawObservationData(), serializer.serialize(a));
		assertTrue(a.equals(single));
		// Equal records must also hash alike, so the set keeps just one of them.
		assertEquals(1, new HashSet<RawObservationData>(Arrays.asList(a, single)).size());
		assertEquals(RawObservationType.SESSION_START_UNUSUAL, single.getType());
		assertArrayEquals(new String[] { "a", null, "\u00e9\u4e2d" }, single.getStringValues());

		// The null in the input array is skipped, so three elements in gives two out.
		RawObservationData[] many = deserializer.deserialize(new RawObservationData[0],
				serializer.serialize(new RawObservationData[] { a, null, b }));
		assertEquals(2, many.length);
		assertTrue(a.equals(many[0]));
		assertTrue(b.equals(many[1]));
		assertNull(many[1].getLocation());
		// A record whose sensor id is "ROD1" still separates correctly from the record after it.
		many = deserializer.deserialize(new RawObservationData[0],
				serializer.serialize(new RawObservationData[] { record("ROD1", 1000L), b }));
		assertEquals(2, many.length);
		assertTrue(b.equals(many[1]));

		RawObservationData[] unzipped = deserializer.deserializeFromZip(new RawObservationData[0],
				serializer.serializeAndZip(new RawObservationData[] { a, b }));
		assertEquals(2, unzipped.length);
		assertTrue(b.equals(unzipped[1]));
		assertTrue(a.equals(deserializer.deserializeFromZip(new RawObservationData[0], serializer.serializeAndZip(a))[0]));
		// A record with the version set to 0x01 also round-trips unchanged.
		a.setRecordVersion((byte) 0x01);
		assertTrue(a.equals(deserializer.deserialize(new RawObservationData(), serializer.serialize(a))));
	}

	@Test
	public void readerReadsConsecutiveRecordsAndFailsOnACutOne() throws IOException {
		byte[] one = serializer.serialize(record("s1", 1000L));
		byte[] two = serializer.serialize(record("s2", 2000L));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Leading bytes that are not a record are skipped, and the reader finds the first record
		// after them.
		bos.write("junk".getBytes());
		bos.write(one);
		bos.write(two);
		RawObservationDataReader reader = new RawObservationDataReader(new ByteArrayInputStream(bos.toByteArray()));
		assertEquals("s1", reader.readNext().getSensorId());
		assertEquals("s2", reader.readNext().getSensorId());
		// At a clean end of input readNext returns null, whereas a cut record throws.
		assertNull(reader.readNext());
		reader.close();

		// Dropping the last two bytes leaves the record ending partway through its end marker.
		reader = new RawObservationDataReader(new ByteArrayInputStream(Arrays.copyOf(one, one.length - 2)));
		try {
			reader.readNext();
			fail("cut record accepted");
		} catch (IOException expected) {
			assertEquals("Unexpected EOF", expected.getMessage());
		}
	}

	@Test
	public void deserializerRejectsMissingMarkersAndOversizedCounts() throws IOException {
		RawObservationData r = new RawObservationData();
		r.setStationId("st");
		r.setSensorId("se");
		r.setValues(new int[] { 1, 2 });
		byte[] good = serializer.serialize(r);

		byte[] noStart = good.clone();
		// Changing the first byte breaks the start marker; a buffer cut to 3 bytes gets the same
		// error.
		noStart[0] = 'X';
		assertRejected(noStart, "Missing RECORD_START");
		assertRejected(Arrays.copyOf(good, 3), "Missing RECORD_START");

		byte[] noEnd = good.clone();
		// Zeroing the last byte breaks the end marker.
		noEnd[noEnd.length - 1] = 0;
		assertRejected(noEnd, "Missing RECORD_END");

		// the int count sits right before the 2 values and the end marker
		byte[] bigCount = good.clone();
		// Worked: the end marker takes 4 bytes and the two ints 8, so the count's low byte sits at
		// length − 13; setting it to 4 claims more values than follow.
		bigCount[good.length - 4 - 8 - 1] = 4;
		assertRejected(bigCount, "Invalid element count: 4");
		// The count's first byte is now 0x80, which makes the count negative as a big-endian int;
		// only the message prefix is checked.
		bigCount[good.length - 4 - 8 - 4] = (byte) 0x80;
		assertRejected(bigCount, "Invalid element count: ");
	}

	private void assertRejected(byte[] buf, String message) {
		try {
			deserializer.deserialize(new RawObservationData(), buf);
			fail("accepted: " + message);
		} catch (IOException expected) {
			// Only the start of the message is compared, so the deserializer may add detail after
			// it.
			assertTrue(expected.getMessage(), expected.getMessage().startsWith(message));
		}
	}

	@Test
	public void typeLookupsByCode() {
		for (RawObservationType t : RawObservationType.values()) {
			assertEquals(t, RawObservationType.getObservationType(t.getCode()));
		}
		// Spot-checks one code that maps to a type and one that maps to none.
		assertEquals(RawObservationType.STATUS_ABNORMAL, RawObservationType.getObservationType(19));
		assertNull(RawObservationType.getObservationType(83));
	}

	@Test
	public void jsonCarriesEveryField() throws IOException {
		RawObservationData a = record("s1", 1000L);
		String json = serializer.serializeToJson(a);
		// The JSON names the type by its enum name and carries the location's provider, and Gson
		// reads it back into an equal record.
		assertTrue(json, json.contains("\"type\":\"SESSION_START_UNUSUAL\"") && json.contains("\"provider\":\"gps\""));
		assertTrue(a.equals(new Gson().fromJson(json, RawObservationData.class)));
		// An array becomes a JSON array, here holding two copies of the same record.
		String array = serializer.serializeToJson(new RawObservationData[] { a, a });
		assertEquals(2, new Gson().fromJson(array, RawObservationData[].class).length);
	}
}
