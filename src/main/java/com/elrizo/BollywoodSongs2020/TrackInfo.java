/*
 * Parses an ID3v2.3 or v2.4 tag at the start of a byte array. read checks the header and skips any
 * extended header, then walks the frames until padding or the tag's end, keeping the artist,
 * album, genre and year text that text decodes.
 */
package com.elrizo.BollywoodSongs2020;

import java.nio.charset.Charset;

/**
 * The artist, album, genre and year from the ID3v2 tag at the start of a track's bytes.
 */
final class TrackInfo {
    String artist = "";
    String album = "";
    String genre = "";
    String year = "";

    /** Returns null when the bytes start with no ID3v2.3 or ID3v2.4 tag. */
    static TrackInfo read(byte[] data) {
        if (data == null || data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3'
                || (data[3] != 3 && data[3] != 4)) {
            return null;
            }
        boolean syncsafe = data[3] == 4;
        // The tag size in bytes 6 to 9 is syncsafe in both versions, seven bits per byte: 00 00 02
        // 01 gives 2*128+1 = 257, so the tag ends at 267, or at the array's end if that is
        // shorter.
        int end = Math.min(data.length, 10 + syncsafeInt(data, 6));
        int pos = 10;
        // Flag 0x40 marks an extended header. A v2.4 size counts itself, while a v2.3 size leaves
        // out its own 4 bytes, hence the added 4.
        if ((data[5] & 0x40) != 0) {
            // extended header
            pos += syncsafe ? syncsafeInt(data, pos) : 4 + plainInt(data, pos);
            }
        TrackInfo info = new TrackInfo();
        // A zero byte where a frame id should be starts the padding, which ends the frames.
        while (pos + 10 <= end && data[pos] != 0) {
            String id = new String(data, pos, 4, Charset.forName("ISO-8859-1"));
            int size = syncsafe ? syncsafeInt(data, pos + 4) : plainInt(data, pos + 4);
            pos += 10;
            // A plain v2.3 size with its top bit set turns negative. Either that or a frame
            // running past the tag stops parsing.
            if (size < 0 || pos + size > end) {
                break;
                }
            String text = size > 0 ? text(data, pos, size) : "";
            if ("TPE1".equals(id)) {
                info.artist = text;
                }
            else if ("TALB".equals(id)) {
                info.album = text;
                }
            else if ("TCON".equals(id)) {
                info.genre = text;
                }
            else if ("TYER".equals(id) || "TDRC".equals(id)) {
                info.year = text;
                }
            pos += size;
            }
        return info;
        }

    private static String text(byte[] data, int pos, int size) {
        String[] charsets = { "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8" };
        // The first body byte picks the encoding, 0 to 3; any other value falls back to
        // ISO-8859-1.
        int encoding = data[pos] >= 0 && data[pos] < charsets.length ? data[pos] : 0;
        String text = new String(data, pos + 1, size - 1, Charset.forName(charsets[encoding]));
        // Text stops at the first NUL, dropping terminators and any further values.
        int cut = text.indexOf('\0');
        return cut >= 0 ? text.substring(0, cut) : text;
        }

    private static int syncsafeInt(byte[] data, int pos) {
        return (data[pos] & 0x7f) << 21 | (data[pos + 1] & 0x7f) << 14 | (data[pos + 2] & 0x7f) << 7
                | (data[pos + 3] & 0x7f);
        }

    private static int plainInt(byte[] data, int pos) {
        return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8
                | (data[pos + 3] & 0xff);
        }
    }
