/*
 * Round-trip tests for Datum and RawObservationData. adapted builds a Datum through DatumAdapter
 * with one array of each value type, and assertSameDatum checks every field. The Datum is checked
 * after toBytes/fromBytes and through a Parcel. fromBytes must return null for another class or
 * for unreadable bytes. A RawObservationData must survive a Parcel, and a record whose write fails
 * must read back as null without shifting the data that follows.
 */
package org.sytabex.android.datalogger.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytabex.core.model.RawObservationType;

@RunWith(RobolectricTestRunner.class)
public class DatumTest {

	private static Datum adapted() {
		DatumAdapter adapter = new DatumAdapter(1000L, 60000L);
		adapter.setStationId("st1");
		adapter.setSensorId("s1");
		adapter.setAcquisitionPeriod(120000L);
		adapter.setValues(new double[] { 1.5, -2.5 });
		// Each setValues overload fills a different typed array, so none of these calls may
		// replace an array set by an earlier one.
		adapter.setValues(new long[] { 7L });
		adapter.setValues(new String[] { "a", null });
		adapter.setValues(new int[] { 3 });
		adapter.setValues(new boolean[] { true });
		adapter.setValues(new byte[] { 9 });
		return adapter.getDatum();
	}

	private static void assertSameDatum(Datum d) {
		assertEquals("st1", d.getStationId());
		assertEquals("s1", d.getSensorId());
		assertEquals(1000L, d.getAcquisitionTime());
		assertEquals(60000L, d.getAcquisitionDuration());
		assertEquals(120000L, d.getAcquisitionPeriod());
		assertArrayEquals(new double[] { 1.5, -2.5 }, d.getDoubleValues(), 0.0);
		assertArrayEquals(new long[] { 7L }, d.getLongValues());
		assertArrayEquals(new String[] { "a", null }, d.getStringValues());
		assertArrayEquals(new int[] { 3 }, d.getIntValues());
		assertArrayEquals(new boolean[] { true }, d.getBooleanValues());
		assertArrayEquals(new byte[] { 9 }, d.getByteValues());
	}

	@Test
	public void adapterBuiltDatumSurvivesBytesAndRefusesOtherClasses() throws Exception {
		assertSameDatum(Datum.fromBytes(adapted().toBytes()));

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(new Date());
		oos.close();
		// A serialized Date is a valid stream of another class, and fromBytes must return null for
		// it rather than throw.
		assertNull(Datum.fromBytes(bos.toByteArray()));
		assertNull(Datum.fromBytes(new byte[] { 1, 2, 3 }));
	}

	@Test
	public void datumSurvivesParcel() {
		Parcel parcel = Parcel.obtain();
		adapted().writeToParcel(parcel, 0);
		// Reading starts from the same position writing started, so the Parcel is rewound first.
		parcel.setDataPosition(0);
		assertSameDatum(Datum.CREATOR.createFromParcel(parcel));
		parcel.recycle();
	}

	@Test
	public void rawObservationSurvivesParcelAndAFailedWriteLeavesTheZeroMarker() {
		RawObservationData r = new RawObservationData();
		r.setType(RawObservationType.STATUS_NORMAL);
		r.setStationId("st1");
		r.setSensorId("s1");
		r.setAcquisitionTime(1000L);
		Location fix = new Location("gps");
		fix.setLatitude(47.5);
		fix.setLongitude(-122.25);
		fix.setAltitude(10);
		fix.setBearing(45f);
		fix.setSpeed(2f);
		fix.setTime(999L);
		fix.setAccuracy(4f);
		r.setLocation(fix);
		r.setValues(new float[] { 1f, 2f });
		r.setValues(new String[] { "x" });

		RawObservationData tooLong = new RawObservationData();
		// The station id is 70000 characters long, and writing this record is the part expected to
		// fail.
		tooLong.setStationId(new String(new char[70000]).replace('\0', 'x'));
		tooLong.setSensorId("s1");

		Parcel parcel = Parcel.obtain();
		r.writeToParcel(parcel, 0);
		tooLong.writeToParcel(parcel, 0);
		// This trailing 77 must still be read after the failed record, which proves the reader
		// consumes exactly what the writer left.
		parcel.writeInt(77);
		parcel.setDataPosition(0);
		RawObservationData back = RawObservationData.CREATOR.createFromParcel(parcel);
		assertTrue(r.equals(back));
		assertEquals(-122.25, back.getLocation().getLongitude(), 0.0);
		assertEquals(4f, back.getLocation().getAccuracy(), 0f);
		// The second record reads back as null instead of a partial object.
		assertNull(RawObservationData.CREATOR.createFromParcel(parcel));
		assertEquals(77, parcel.readInt());
		parcel.recycle();
	}
}
