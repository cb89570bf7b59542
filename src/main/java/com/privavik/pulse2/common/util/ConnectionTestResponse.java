package com.privavik.pulse2.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * The answer of the server's health check: three lines, the header "PULSE", the ping it echoes
 * and the CRC32 of the payload in decimal, each ended by a line feed, then the payload's bytes.
 */
public class ConnectionTestResponse {

    private String header;
    private String ping;
    private long checksum = -1;
    private long dataCRC;

    /**
     * Reads the answer to its end. Lines that are missing stay null, and a checksum that is
     * missing or no number is -1, so the validation rejects the answer.
     */
    public static ConnectionTestResponse read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StreamServices.copy(in, bytes);
        byte[] data = bytes.toByteArray();

        ConnectionTestResponse response = new ConnectionTestResponse();
        String[] lines = new String[3];
        int start = 0;
        for (int i = 0; i < lines.length; i++) {
            int end = start;
            while (end < data.length && data[end] != '\n') {
                end++;
            }
            if (end == data.length) {
                break;
            }
            lines[i] = new String(data, start, end - start, StandardCharsets.US_ASCII);
            start = end + 1;
        }
        response.header = lines[0];
        response.ping = lines[1];
        if (lines[2] != null) {
            try {
                response.checksum = Long.parseLong(lines[2].trim());
            } catch (NumberFormatException e) {
                // stays -1
            }
            CRC32 crc = new CRC32();
            crc.update(data, start, data.length - start);
            response.dataCRC = crc.getValue();
        }
        return response;
    }

    public String getHeader() {
        return header;
    }

    public String getPing() {
        return ping;
    }

    /**
     * @return the payload checksum the server sent
     */
    public long getChecksum() {
        return checksum;
    }

    /**
     * @return the CRC32 of the payload as received
     */
    public long getDataCRC() {
        return dataCRC;
    }
}
