/*
 * Lists the broadcast receivers declared in the installed APK's compiled manifest. readManifest
 * pulls the bytes out of the APK; getReceivers walks the chunks in order, building the string
 * table with readStringPool and reading attributes with getAttribute. The walk keeps three things
 * between chunks: the strings, the manifest package and the receiver whose element is open. The
 * string pool must come before the elements that index into it.
 */
package m.client.push.library;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipFile;

import m.client.push.library.common.PushLog;

/**
 * Reads the receivers declared in the installed app's binary AndroidManifest.xml (AXML).
 */
public class AndroidXMLDecompress {

    private static final String TAG = "AndroidXMLDecompress";

    /**
     * These are the chunk types, the UTF-8 flag bit and the string type code as the Android binary
     * XML format defines them.
     */
    private static final int RES_STRING_POOL_TYPE = 0x0001;
    private static final int RES_XML_START_ELEMENT_TYPE = 0x0102;
    private static final int RES_XML_END_ELEMENT_TYPE = 0x0103;
    private static final int UTF8_FLAG = 1 << 8;
    private static final int TYPE_STRING = 0x03;

    private Context mContext;

    public AndroidXMLDecompress(Context context) {
        mContext = context;
    }

    /**
     * Class names of the receivers with an intent-filter action equal to the package name plus one
     * of the suffixes, e.g. ".ACTION_GCM". An empty list when the manifest cannot be read.
     */
    public ArrayList<String> getReceivers(String[] actionSuffixes) {
        ArrayList<String> receivers = new ArrayList<>();

        try {
            // Binary XML stores its numbers little-endian. The absolute get calls below never move
            // the buffer position.
            ByteBuffer buffer = ByteBuffer.wrap(readManifest()).order(ByteOrder.LITTLE_ENDIAN);

            String[] strings = new String[0];
            String packageName = mContext.getPackageName();
            String receiverName = null;

            // The file starts with the XML chunk header; the chunks follow it one after another.
            int position = buffer.getShort(2) & 0xffff;
            // The loop stops once fewer than eight bytes are left, because a chunk header needs
            // that many for its type and sizes.
            while (position + 8 <= buffer.limit()) {
                int type = buffer.getShort(position) & 0xffff;
                int headerSize = buffer.getShort(position + 2) & 0xffff;
                int size = buffer.getInt(position + 4);

                if (type == RES_STRING_POOL_TYPE) {
                    strings = readStringPool(buffer, position);
                } else if (type == RES_XML_START_ELEMENT_TYPE) {
                    // The element extension comes right after the chunk header. Its second int is
                    // the string index of the element's name.
                    String element = strings[buffer.getInt(position + headerSize + 4)];
                    String name = getAttribute(buffer, position, headerSize, strings, element.equals("manifest") ? "package" : "name");

                    if (element.equals("manifest") && name != null) {
                        packageName = name;
                    } else if (element.equals("receiver")) {
                        // A receiver without a string name leaves receiverName null, so its
                        // actions are skipped.
                        receiverName = resolveClassName(packageName, name);
                    } else if (element.equals("action") && receiverName != null && name != null) {
                        for (String suffix : actionSuffixes) {
                            // The action is matched against the running app's package, not the
                            // manifest's package attribute. The contains check lists a receiver
                            // only once, even when several of its actions or suffixes match.
                            if (name.equals(mContext.getPackageName() + suffix) && !receivers.contains(receiverName)) {
                                receivers.add(receiverName);
                            }
                        }
                    }
                } else if (type == RES_XML_END_ELEMENT_TYPE) {
                    if (strings[buffer.getInt(position + headerSize + 4)].equals("receiver")) {
                        // Closing the receiver stops later actions, such as those in an activity's
                        // filter, from being counted for it.
                        receiverName = null;
                    }
                }

                // The walk advances by the chunk's full size, so chunk types it does not know are
                // skipped whole.
                position += size;
            }
        } catch (Exception e) {
            // Any failure, such as a bad string index, ends the walk, but receivers found before
            // it are still returned.
            PushLog.e(TAG, "[getReceivers] cannot read the manifest: " + e);
        }

        return receivers;
    }

    private byte[] readManifest() throws Exception {
        ZipFile zipFile = new ZipFile(mContext.getApplicationInfo().sourceDir);
        try {
            InputStream inputStream = zipFile.getInputStream(zipFile.getEntry("AndroidManifest.xml"));
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] bytes = new byte[8192];
            int read;
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
            return outputStream.toByteArray();
        } finally {
            // Closing the zip also closes the entry stream opened from it.
            zipFile.close();
        }
    }

    private String[] readStringPool(ByteBuffer buffer, int chunkStart) {
        int headerSize = buffer.getShort(chunkStart + 2) & 0xffff;
        int stringCount = buffer.getInt(chunkStart + 8);
        boolean utf8 = (buffer.getInt(chunkStart + 16) & UTF8_FLAG) != 0;
        // String offsets are counted from this start, which is itself counted from the chunk.
        int stringsStart = chunkStart + buffer.getInt(chunkStart + 20);

        String[] strings = new String[stringCount];
        for (int i = 0; i < stringCount; i++) {
            int offset = stringsStart + buffer.getInt(chunkStart + headerSize + i * 4);

            if (utf8) {
                // UTF-16 length, then UTF-8 byte length, each in one byte or, with the high bit set,
                // two.
                offset += (buffer.get(offset) & 0x80) != 0 ? 2 : 1;
                int length = buffer.get(offset) & 0xff;
                if ((length & 0x80) != 0) {
                    // For example, bytes 0x81 0x2C give (0x01 << 8) | 0x2C = 300 bytes.
                    length = ((length & 0x7f) << 8) | (buffer.get(offset + 1) & 0xff);
                    offset += 2;
                } else {
                    offset += 1;
                }
                strings[i] = new String(buffer.array(), offset, length, StandardCharsets.UTF_8);
            } else {
                // UTF-16 unit count in one short or, with the high bit set, two.
                int length = buffer.getShort(offset) & 0xffff;
                if ((length & 0x8000) != 0) {
                    // For example, shorts 0x8001 0x0002 give (1 << 16) | 2 = 65538 units, which is
                    // 131076 bytes.
                    length = ((length & 0x7fff) << 16) | (buffer.getShort(offset + 2) & 0xffff);
                    offset += 4;
                } else {
                    offset += 2;
                }
                strings[i] = new String(buffer.array(), offset, length * 2, StandardCharsets.UTF_16LE);
            }
        }
        return strings;
    }

    /**
     * The string value of the element's attribute with the given name, or null.
     */
    private String getAttribute(ByteBuffer buffer, int chunkStart, int headerSize, String[] strings, String attributeName) {
        int extStart = chunkStart + headerSize;
        int attributeStart = buffer.getShort(extStart + 8) & 0xffff;
        int attributeSize = buffer.getShort(extStart + 10) & 0xffff;
        int attributeCount = buffer.getShort(extStart + 12) & 0xffff;

        for (int i = 0; i < attributeCount; i++) {
            int attribute = extStart + attributeStart + i * attributeSize;
            int nameIndex = buffer.getInt(attribute + 4);

            // A name index of -1 means the attribute has no name.
            if (nameIndex >= 0 && attributeName.equals(strings[nameIndex])) {
                int rawValue = buffer.getInt(attribute + 8);
                int dataType = buffer.get(attribute + 15) & 0xff;
                // rawValue is the string index of the raw text, or -1 when there is none. In that
                // case a string-typed value keeps its index in the data word.
                if (rawValue >= 0) {
                    return strings[rawValue];
                } else if (dataType == TYPE_STRING) {
                    return strings[buffer.getInt(attribute + 16)];
                }
                // A matching attribute of any other type, such as a reference or a boolean, gives
                // null.
                return null;
            }
        }
        return null;
    }

    /**
     * Names starting with "." or without any "." are relative to the manifest package.
     */
    private String resolveClassName(String packageName, String name) {
        if (name == null) {
            return null;
        }
        // For example, with package com.example both ".Push" and "Push" become com.example.Push,
        // while a.b.Push is kept as it is.
        if (name.startsWith(".")) {
            return packageName + name;
        }
        if (!name.contains(".")) {
            return packageName + "." + name;
        }
        return name;
    }
}
