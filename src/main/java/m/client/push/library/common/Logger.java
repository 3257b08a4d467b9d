/*
 * Static logging helpers that send messages to Android's Log and, for the level methods e, w, i, d
 * and v, optionally to PushFileLog. Convenience overloads read the current thread's stack trace to
 * find the calling frame, strip the extension from its file name to use as the tag, and pass on to
 * the explicit overloads. Every hex dump ends in printHex(int, String, String, byte[]), which
 * writes each row through print(int, String, String, String). Output depends on shared static
 * state: HEX_LOG for dumps, PushLog.setLevel for everything, BuildConfig.DEBUG for console output
 * from the level methods, and PushLog.useFileLog for file output. The static start is shared by
 * setStartTime and setEndTime, which are meant to be called in that order.
 */
package m.client.push.library.common;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import m.client.push.library.BuildConfig;

public class Logger {
    public static int setLevel = 999;
    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;
    public static final int ASSERT = Log.ASSERT;

    public static boolean USE_LOG;
    /**
     * HEX_LOG starts false, and every printHex overload returns at once until it is set to true.
     */
    public static boolean HEX_LOG;

    /**
     * Takes the caller from stack index 3, uses its file name without extension as the tag
     * (Packet.java becomes Packet) and dumps at VERBOSE. It does not check PushLog.setLevel
     * itself; the overload it calls does.
     */
    public static void printHex(String command, ByteBuffer buf, int pos, int length)
    {
        if (!HEX_LOG) return;

        try
        {
            // Only NullPointerException is caught here and in the similar blocks below; any other
            // exception from the stack lookup reaches the caller.
            final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            final String method_name = ste[3].getMethodName();
            printHex(VERBOSE, checkFileName(ste[3].getFileName()), method_name, command, buf, pos, length);
        } catch (NullPointerException e)
        {
        }
    }

    public static void printHex(int mode, String tag, String method_name, String command, ByteBuffer buf, int pos, int length)
    {
        if (!HEX_LOG) return;

        if (PushLog.setLevel == PushLog.NONE) return;

        // The position is saved and restored so the caller's buffer is left where it was; the
        // limit is not changed.
        final int bakPos = buf.position();
        ((Buffer) buf).rewind();
        // The copy always starts at the buffer's beginning because of the rewind, so it takes the
        // pos bytes before the dump too; pos + length must not exceed the buffer's limit or get()
        // throws.
        final byte[] out = new byte[pos + length];
        buf.get(out);
        ((Buffer) buf).position(bakPos);

        printHex(mode, tag, method_name, command, out, pos, length);
    }

    /**
     * Dumps the whole array at VERBOSE, tagged with the caller's file and method.
     */
    public static void printHex(final byte[] raw)
    {
        if (!HEX_LOG) return;

        if (PushLog.setLevel == PushLog.NONE) return;

        try
        {
            final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            final String method_name = ste[3].getMethodName();
            printHex(VERBOSE, checkFileName(ste[3].getFileName()), method_name, raw);
        } catch (NullPointerException e)
        {
        }
    }

    public static void printHex(String command, byte[] raw, int pos, int length)
    {
        if (!HEX_LOG) return;

        if (PushLog.setLevel == PushLog.NONE) return;

        try
        {
            final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            final String method_name = ste[3].getMethodName();
            printHex(VERBOSE, checkFileName(ste[3].getFileName()), method_name, command, raw, pos, length);
        } catch (NullPointerException e)
        {
        }
    }

    /**
     * Logs a "[command] Nbytes" header, then copies raw[pos, pos+length) into a new array so the
     * dump's offsets count from 0 rather than from pos. For example, pos 8 and length 20 dump
     * bytes 8 to 27, labelled 0000 and 0010. A range past the end of the array makes arraycopy
     * throw.
     */
    public static void printHex(int mode, String tag, String method_name, String command, byte[] raw, int pos, int length)
    {
        if (!HEX_LOG) return;

        if (PushLog.setLevel == PushLog.NONE) return;

        print(mode, tag, method_name, "[" + command + "] " + length + "bytes");
        final byte[] out = new byte[length];
        System.arraycopy(raw, pos, out, 0, length);
        printHex(mode, tag, method_name, out);
    }

    /**
     * Prints 16-byte rows: a zero-padded hex offset, each byte as two upper-case hex digits
     * followed by ':', padding, then a column of printable characters.
     */
    public static void printHex(int mode, String tag, String method_name, final byte[] raw)
    {
        if (!HEX_LOG) return;

        if (PushLog.setLevel == PushLog.NONE) return;

        final int len = raw.length;
        // cnt counts full rows, and the loop runs up to cnt inclusive to cover a partial last row.
        // For example, 20 bytes give cnt 1 and rows at offsets 0 and 16 with 16 and 4 bytes. When
        // the length is a multiple of 16, the extra row has no bytes and prints only its offset
        // and padding.
        final int cnt = len / 16;

        print(mode, tag, method_name, "     00 01 02 03 04 05 06 07 08 09 10 11 12 13 14 15    0123456789abcdef");
        print(mode, tag, method_name, "     ===============================================    ================");

        for (int i = 0; i <= cnt; i++)
        {
            final StringBuffer sb = new StringBuffer();
            // Offset 16 becomes "10 " and then "0010 ". From offset 0x10000 the text is six
            // characters long, so it is returned unpadded and that row shifts right.
            sb.append(fillZerosAhead(Integer.toHexString(i * 16) + " ", 5));

            int mark = 16;
            int loop_mark = Math.min(16, len - i * 16);

            for (int j = 0; j < loop_mark; j++)
            {
                // The shift sign-extends negative bytes, and the 0xF mask keeps only the wanted
                // nibble, so byte 0xF3 prints as F3.
                sb.append(Character.toUpperCase(forDigit((raw[i * 16 + j] >> 4) & 0xF, 16)));
                sb.append(Character.toUpperCase(forDigit((raw[i * 16 + j]) & 0xF, 16)));
                sb.append(':');
            }

            // Appends 17 - loop_mark blocks of three spaces: one separator block for a full row,
            // plus one more for each missing byte. This fills each missing "XX:" cell so the
            // character column stays aligned; 4 bytes give 13 blocks.
            while (mark >= loop_mark)
            {
                sb.append("   ");
                mark--;
            }

            for (int j = 0; j < loop_mark; j++)
            {
                // Casting a negative byte sign-extends it to a char above 0xFF00, so every byte
                // from 0x80 up shows as '.', as do control codes and 0x7E.
                if (isInvalidCharacter((char) raw[i * 16 + j]))
                {
                    sb.append('.');
                } else
                {
                    sb.append((char) raw[i * 16 + j]);
                }
            }
            print(mode, tag, method_name, sb.append("\n").toString());
        }
    }

    /**
     * Logs at VERBOSE, tagged with the caller's file name, and puts the caller's line number and
     * method before the message.
     */
    public static void print(String msg)
    {
        if (PushLog.setLevel == PushLog.NONE) return;

        try
        {
            final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            final String method_name = ste[3].getMethodName();
            Log.v(checkFileName(ste[3].getFileName()), "(" + ste[3].getLineNumber() + ") [" + method_name + "] " + msg);
        } catch (NullPointerException e)
        {
        }
    }

    /**
     * Logs the same line cnt times, without a line number; a cnt of zero or less logs nothing.
     */
    public static void print(String msg, int cnt)
    {
        if (PushLog.setLevel == PushLog.NONE) return;

        try
        {
            final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            final String method_name = ste[3].getMethodName();
            final String file_name = checkFileName(ste[3].getFileName());

            for (int i = 0; i < cnt; i++)
            {
                Log.v(file_name, "[" + method_name + "] " + msg);
            }
        } catch (NullPointerException e)
        {
        }
    }

    /**
     * The tag argument appears only in brackets inside the message; the Log tag is still the
     * caller's file name.
     */
    public static void print(String tag, String msg)
    {
        if (PushLog.setLevel == PushLog.NONE) return;

        try
        {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            Log.v(checkFileName(ste[3].getFileName()), "[" + tag + "] " + msg);
        } catch (NullPointerException e)
        {
        }
    }

    /**
     * Takes only the method name from the stack and uses the given tag unchanged.
     */
    public static void print(int mode, String tag, String msg)
    {
        if (PushLog.setLevel == PushLog.NONE) return;

        try
        {
            final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            final String method_name = ste[3].getMethodName();
            print(mode, tag, method_name, msg);
        } catch (NullPointerException e)
        {
        }
    }

    public static void print(String tag, String method_name, String msg)
    {
        if (PushLog.setLevel == PushLog.NONE) return;

        print(VERBOSE, tag, method_name, msg);
    }

    /**
     * Chooses the Log call by Android priority; ASSERT or any other value matches no case and is
     * dropped without output.
     */
    public static void print(int mode, String tag, String method_name, String msg)
    {
        if (PushLog.setLevel == PushLog.NONE) return;

        switch (mode)
        {
        case VERBOSE:
            Log.v(tag, "[" + method_name + "] " + msg);
            break;
        case DEBUG:
            Log.d(tag, "[" + method_name + "] " + msg);
            break;
        case INFO:
            Log.i(tag, "[" + method_name + "] " + msg);
            break;
        case WARN:
            Log.w(tag, "[" + method_name + "] " + msg);
            break;
        case ERROR:
            Log.e(tag, "[" + method_name + "] " + msg);
            break;
        }
    }

    public static void e(String msg)
    {
        e(false, msg);
    }

    /**
     * Index 4 is one frame deeper than the index print uses, which covers the extra call through
     * e(String). Calling this overload directly therefore reports the frame one above the direct
     * caller.
     */
    public static void e(boolean devs, String msg)
    {
        // Logs only when PushLog.setLevel is at most PushLog.ERROR; w, i, d and v apply the same
        // test against their own level.
        if (PushLog.setLevel > PushLog.ERROR) return;

        try
        {
            final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            final String method_name = ste[4].getMethodName();
            final String file_name = checkFileName(ste[4].getFileName());
            // Console output happens only in debug builds; when devs is true, the line number and
            // method prefix are left out.
            if (BuildConfig.DEBUG)
            {
                if (devs)
                {
                    Log.e(file_name, msg);
                } else
                {
                    Log.e(file_name, "(" + ste[4].getLineNumber() + ")[" + method_name + "] " + msg);
                }
            }

            // File logging does not depend on the build type and records only the file name and
            // the raw message, separated by a tab.
            if (PushLog.useFileLog)
            {
                PushFileLog.write("%s \t %s", file_name, msg);
            }
        } catch (NullPointerException e)
        {
        }
    }

    /**
     * Returns "File,(line),[method] ,msg" for the caller instead of logging it. If the lookup
     * throws NullPointerException, the text built so far is returned, which may be empty.
     */
    public static String getLog(String msg)
    {
        final StringBuilder sb = new StringBuilder();
        try
        {
            final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            final String method_name = ste[3].getMethodName();

            sb.append(checkFileName(ste[3].getFileName()));
            sb.append(",");
            sb.append("(" + ste[3].getLineNumber() + ")");
            sb.append(",");
            sb.append("[" + method_name + "] ");
            sb.append(",");
            sb.append(msg);
        } catch (NullPointerException e)
        {
        }

        return sb.toString();
    }

    /**
     * Uses the same layout as getLog, but with the exception's stack trace text in place of a
     * message; the trace is also printed to standard error. A null exception leaves the last field
     * empty.
     */
    public static String getTraceLog(Exception exception)
    {
        final StringBuilder sb = new StringBuilder();
        try
        {
            final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            final String method_name = ste[3].getMethodName();
            final String file_name = checkFileName(ste[3].getFileName());

            final StringBuilder sb2 = new StringBuilder();
            if (exception != null)
            {
                exception.printStackTrace();
                StringWriter errors = new StringWriter();
                exception.printStackTrace(new PrintWriter(errors));
                sb2.append(errors.toString());
            }

            sb.append(file_name);
            sb.append(",");
            sb.append("(" + ste[3].getLineNumber() + ")");
            sb.append(",");
            sb.append("[" + method_name + "] ");
            sb.append(",");
            sb.append(sb2.toString());
        } catch (NullPointerException e)
        {
        }

        return sb.toString();
    }

    public static void w(String msg)
    {
        w(false, msg);
    }

    /**
     * Works like e(boolean, String) at WARN level, with the same stack index 4 lookup and the same
     * file-log line.
     */
    public static void w(boolean devs, String msg)
    {
        if (PushLog.setLevel > PushLog.WARN) return;

        try
        {
            final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            final String method_name = ste[4].getMethodName();
            final String file_name = checkFileName(ste[4].getFileName());

            if (BuildConfig.DEBUG)
            {
                if (devs)
                {
                    Log.w(file_name, msg);
                } else
                {
                    Log.w(file_name, "(" + ste[4].getLineNumber() + ")[" + method_name + "] " + msg);
                }
            }

            if (PushLog.useFileLog)
            {
                PushFileLog.write("%s \t %s", file_name, msg);
            }
        } catch (NullPointerException e)
        {
        }
    }

    public static void i(String msg)
    {
        i(false, msg);
    }

    /**
     * Works like e(boolean, String) at INFO level, with the same stack lookup and file-log format.
     */
    public static void i(boolean devs, String msg)
    {
        if (PushLog.setLevel > PushLog.INFO) return;

        try
        {
            final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            final String method_name = ste[4].getMethodName();
            final String file_name = checkFileName(ste[4].getFileName());
            if (BuildConfig.DEBUG)
            {
                if (devs)
                {
                    Log.i(file_name, msg);
                } else
                {
                    Log.i(file_name, "(" + ste[4].getLineNumber() + ")[" + method_name + "] " + msg);
                }
            }

            if (PushLog.useFileLog)
            {
                PushFileLog.write("%s \t %s", file_name, msg);
            }
        } catch (NullPointerException e)
        {
        }
    }

    public static void d(String msg)
    {
        d(false, msg);
    }

    /**
     * Works like e(boolean, String) at DEBUG level, with the same stack lookup and file-log
     * format.
     */
    public static void d(boolean devs, String msg)
    {
        if (PushLog.setLevel > PushLog.DEBUG) return;

        try
        {
            final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            final String method_name = ste[4].getMethodName();
            final String file_name = checkFileName(ste[4].getFileName());
            if (BuildConfig.DEBUG)
            {
                if (devs)
                {
                    Log.d(file_name, msg);
                } else
                {
                    Log.d(file_name, "(" + ste[4].getLineNumber() + ")[" + method_name + "] " + msg);
                }
            }
            if (PushLog.useFileLog)
            {
                PushFileLog.write("%s \t %s", file_name, msg);
            }
        } catch (NullPointerException e)
        {
        }
    }

    public static void v(String msg)
    {
        v(false, msg);
    }

    /**
     * Works like e(boolean, String) at VERBOSE level; setEndTime also reports through this path.
     */
    public static void v(boolean devs, String msg)
    {
        if (PushLog.setLevel > PushLog.VERBOSE) return;

        try
        {
            final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            final String method_name = ste[4].getMethodName();
            final String file_name = checkFileName(ste[4].getFileName());
            if (BuildConfig.DEBUG)
            {
                if (devs)
                {
                    Log.v(file_name, msg);
                } else
                {
                    Log.v(file_name, "(" + ste[4].getLineNumber() + ")[" + method_name + "] " + msg);
                }
            }
            if (PushLog.useFileLog)
            {
                PushFileLog.write("%s \t %s", file_name, msg);
            }
        } catch (NullPointerException e)
        {
        }
    }

    /**
     * Left-pads with '0' up to min characters, so ("a ", 5) becomes "000a ". Input longer than min
     * is returned unchanged, and input of exactly min length gets no zeros.
     */
    public static String fillZerosAhead(String in, int min)
    {
        if (in.length() > min) return in;
        final char[] inr = in.toCharArray();
        final char[] out = new char[min];
        int outi = 0;
        for (int i = 0; i < min - in.length(); i++)
            out[outi++] = '0';
        for (int i = 0; i < in.length(); i++)
            out[outi++] = inr[i];
        return new String(out);
    }

    /**
     * Drops the last five characters, which is the ".java" extension: "Logger.java" becomes
     * "Logger". Names of five characters or fewer stay as they are, and a frame with no file name
     * gives an empty tag.
     */
    private static String checkFileName(String name)
    {
        if (name == null) name = "";
        else if (name.length() > 5)
        {
            name = name.substring(0, name.length() - 5);
        }
        return name;
    }

    /**
     * Shared by setStartTime and setEndTime. It starts at 0, so calling setEndTime without a prior
     * setStartTime reports seconds since the epoch.
     */
    private static long start;

    public static void setStartTime()
    {
        start = System.currentTimeMillis();
    }

    public static void setEndTime()
    {
        final long end = System.currentTimeMillis();
        // Milliseconds are divided by 1000.0 to give fractional seconds, so 1530 ms is logged as
        // 1.53.
        v("reload end time [" + (end - start) / 1000.0 + "]");
    }

    /**
     * Maps 0-9 to '0'-'9' and 10 and above to lower-case letters; for example, 11 in radix 16
     * gives 'b'. An out-of-range digit or radix returns the NUL char. printHex upper-cases the
     * result.
     */
    public static char forDigit(int digit, int radix)
    {
        if (digit >= radix || digit < 0) return '\0';
        if (radix < 2 || radix > 36) return '\0';
        if (digit < 10) return (char) ('0' + digit);
        return (char) ('a' + digit - 10);
    }

    /**
     * Returns true for control codes below 0x20 and for anything above 0x7D, so '~' (0x7E) also
     * counts as invalid.
     */
    public static boolean isInvalidCharacter(char ch)
    {
        if (ch < 0x20) return true;
        if (ch > 0x7D) return true;
        return false;
    }
}
