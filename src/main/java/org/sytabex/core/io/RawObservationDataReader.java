/*
 * Reads framed records from a byte stream and turns each into a RawObservationData. A record
 * begins with the serializer's start marker and ends with four 0x1E bytes; bytes before a start
 * marker are skipped. readNext returns null when the stream ends cleanly between records and
 * throws IOException when it ends inside one. Input is buffered because records are scanned one
 * byte at a time.
 */
package org.sytabex.core.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.sytabex.core.model.RawObservationData;
import org.sytabex.core.model.RawObservationDataDeserializer;
import org.sytabex.core.model.RawObservationDataSerializer;

public class RawObservationDataReader implements Closeable {
    private static final boolean DEBUG = false;

    private static final byte[] RECORD_START_PATTERN = RawObservationDataSerializer.RECORD_START;
    private static final byte[] RECORD_END_PATTERN = new byte[]{0x1E, 0x1E, 0x1E, 0x1E};

    /**
     * One deserializer instance is reused for every record read.
     */
    private final RawObservationDataDeserializer<RawObservationData> Deserializer = new RawObservationDataDeserializer<>();

    final InputStream is;

    public RawObservationDataReader(InputStream is) {
        super();

        // Byte-at-a-time reads would otherwise go to the underlying stream for every byte; an
        // in-memory stream needs no extra buffer.
        if (is instanceof BufferedInputStream) {
            this.is = is;
        } else if (is instanceof ByteArrayInputStream) {
            this.is = is;
        } else {
            this.is = new BufferedInputStream(is);
        }
    }

    public RawObservationData readNext() throws IOException {
        byte[] record = readRecord();
        return (record == null) ? null :
                Deserializer.deserialize(new RawObservationData(), record);
    }

    // skip to the record start sequence, then read up to and including the record end sequence
    private byte[] readRecord() throws IOException {
        // available is only an estimate used as the starting capacity; the output buffer grows as
        // needed, and 0 falls back to 1024.
        int size = is.available();

        if (size == 0) {
            size = 1024;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream(size);
        int b;
        byte value;
        int pos;

        pos = 0;
        int actual = 0;
        while (true) {
            b = is.read();
            if (b < 0) {
                return null;
            } else {
                actual++;
                value = (byte) b;
                // pos counts how many start-marker bytes have matched in a row so far.
                pos = testPattern(RECORD_START_PATTERN, value, pos);
                if (pos == RECORD_START_PATTERN.length) {
                    break;
                }
            }
        }

        // The marker was consumed by the scan, so it is written back; the deserializer receives
        // both markers.
        os.write(RECORD_START_PATTERN);

        pos = 0;
        while ((b = is.read()) >= 0) {
            value = (byte) b;
            os.write(value);
            actual++;
            pos = testPattern(RECORD_END_PATTERN, value, pos);
            if (pos == RECORD_END_PATTERN.length) {
                break;
            }
        }

        // End of stream here means a start marker was found but no end marker followed.
        if (b < 0) {
            throw new IOException("Unexpected EOF");
        }

        os.flush();
        return os.toByteArray();
    }

    private int testPattern(final byte[] pattern, final byte value, int pos) {
        // On a mismatch the count resets and the current byte is tried as the first pattern byte:
        // against the end marker, bytes 0x1E, 0x1E, 0x41, 0x1E leave pos at 1.
        if (value == pattern[pos]) {
            pos++;
        } else {
            pos = 0;
            if (value == pattern[pos]) {
                pos++;
            }
        }
        return pos;
    }

    @Override
    public void close() throws IOException {
        if (is != null) {
            is.close();
        }
    }

    @Override
    @SuppressWarnings({"EmptyCatchBlock", "FinalizeDoesntCallSuperFinalize"})
    public void finalize() {
        try {
            close();
        } catch (IOException ex) {

        }
    }

}
