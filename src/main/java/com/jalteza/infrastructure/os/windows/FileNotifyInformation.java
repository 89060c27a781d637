package com.jalteza.infrastructure.os.windows;

import com.jalteza.util.Verify;

import java.io.ByteArrayInputStream;
import java.io.File;

/**
 * From MSVC's WinNT.h we get this definition of the file information records seen in Win32's ReadDirectoryChangesW function:

 *   typedef struct _FILE_NOTIFY_INFORMATION {
 *       DWORD         NextEntryOffset;
 *       DWORD         Action;
 *       DWORD         FileNameLength;
 *       WCHAR         FileName[1];
 *   } FILE_NOTIFY_INFORMATION, *PFILE_NOTIFY_INFORMATION;
 *
 *
 * The DWORD field NextEntryOffset gives the offset to the record for the next change event in the given input buffer.  If
 * NextEntryOffset is zero, then this is the last entry.
 *
 * The DWORD Action field indicates what this notification event is for.  It can be one of the following values:
 *  - FILE_ACTION_ADDED    = 0x1
 *  - FILE_ACTION_MODIFIED = 0x3
 *  - FILE_ACTION_REMOVED  = 0x2
 *  - FILE_ACTION_RENAMED_OLD_NAME  = 0x4
 *  - FILE_ACTION_RENAMED_NEW_NAME  = 0x5
 *
 * The DWORD FileNameLength field gives the length of the file name string (in bytes) that follow.  The size of the data
 * structure is always based on an assumed size of one WCHAR, so the size of the whole structure (in bytes) would be:
 *
 *
 *     nRecordSize = sizeof(FILE_NOTIFY_INFORMATION) + FileNameLength - sizeof(WCHAR);
 *
 * To clarify the format/endianness of the structure, it is really of the
 * following format:
 *
 *     DWORD NextEntryOffset;                         // 4 bytes
 *     DWORD Action;                                  // 4 bytes
 *     DWORD FileNameLength;                          // 4 bytes
 *     WCHAR FileName[FileNameLength / sizeof(WCHAR)  // FileNameLength bytes
 *
 * The DWORD's and WCHAR's are read from the input buffer in little-endian byte order.
 */
public class FileNotifyInformation
{
    private static final int BYTES_PER_CHAR  = 2;
    private static final int BYTES_PER_DWORD = 4;
    /**
     * Indexed directly by the Action code 1 to 5, with index 0 unused, so the order must stay
     * added, removed, modified, renamed (from), renamed (to).
     */
    private static final String[] actions = { "", "added", "removed", "modified", "renamed (from)", "renamed (to)" };

    private int action;
    private File file;

    /**
     * Processes the input buffer with records in the format described above, creating a new FileNotifyInformation object
     * for each record in the buffer.
     *
     * @param rootDirectory the root directory being watched
     * @param buffer the binary buffer from the Win32 call ReadDirectoryChangesW
     * @param nBytesRead the number of bytes in the buffer that are valid
     * @return an array of newly-allocated FileNotifyInformation objects
     */
    public static FileNotifyInformation[] processBuffer(File rootDirectory, byte[] buffer, int nBytesRead)
    {
        Verify.argument (rootDirectory != null);
        Verify.argument (buffer != null);
        Verify.argument (nBytesRead > 0);

        // The first time through collect the number of records so we can allocate the array
        ByteArrayInputStream in = new ByteArrayInputStream(buffer, 0, nBytesRead);
        // Counting walks the offsets and then resets the stream to position 0, where a
        // ByteArrayInputStream's mark starts. The constructors below therefore read from the first
        // record.
        int recordCount  = getRecordCount(in);
        FileNotifyInformation[] records = new FileNotifyInformation[recordCount];

        // The second time through collect the actual records.
        for (int i = 0; i < recordCount; i++)
            records[i] = new FileNotifyInformation(rootDirectory, in);
        return records;
    }

    private FileNotifyInformation(File rootDirectory, ByteArrayInputStream in)
    {
        // Marks the start of the record because NextEntryOffset is counted from there. The
        // readlimit has no effect on a ByteArrayInputStream.
        in.mark(in.available());

        int nextEntryOffset = readDWORD(in);
        action = readDWORD(in);
            assert isValidAction(action);

        int nameLength = readDWORD(in);
            assert nameLength % BYTES_PER_CHAR == 0;
        // Converts the byte length to a character count, e.g. 10 bytes give 5 chars.
        nameLength /= BYTES_PER_CHAR;

        file = new File (rootDirectory, readString(in, nameLength));

        // On the last record the stream is left just after the name.
        if (nextEntryOffset != 0)
        {
            in.reset();
            in.skip(nextEntryOffset);
        }
    }

    private static int getRecordCount  (ByteArrayInputStream in)
    {
        int recordCount = 0;
        // Starts nonzero so the loop reads at least one record; nBytesRead > 0 guarantees there is
        // one.
        int nextEntryOffset = 1;

        while (nextEntryOffset != 0)
        {
            ++recordCount;
            nextEntryOffset = readDWORD(in);
            // The 4-byte offset field was already consumed, so only the rest is skipped, e.g. an
            // offset of 24 skips 20 more bytes.
            in.skip(nextEntryOffset - BYTES_PER_DWORD);
        }

        in.reset();
        return recordCount;
   }

    private static String readString (ByteArrayInputStream in, int nameLength)
    {
        StringBuffer sb = new StringBuffer(nameLength);
        for (int i = 0; i < nameLength; i++)
            sb.append(readWCHAR(in));
        return sb.toString();
    }

    /**
     * Reads a DWORD (binary integer) from the stream.
     */
    private static int readDWORD (ByteArrayInputStream in)
    {
        // The bytes are in little-endian order, so each later byte is shifted 8 bits higher.
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
            // read() returns -1 at the end of the stream, which makes the OR negative.
            assert (ch1 | ch2 | ch3 | ch4) >= 0;

        // E.g. the bytes 18 00 00 00 (hex) give 24. A last byte of 0x80 or more gives a negative
        // int.
        return (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + ch1;
    }

    /**
     * Reads a WCHAR (binary char) from the stream.
     */
    private static char readWCHAR(ByteArrayInputStream in)
    {
        // The bytes are in little-endian order, so the second byte is shifted 8 bits higher.
        int ch1 = in.read();
        int ch2 = in.read();
            assert (ch1 | ch2) >= 0;
        return (char) ((ch2 << 8) + ch1);
    }

    public int getAction()
    {
        assert isValidAction(action);
        return action;
    }

    public File getFile()
    {
        return file;
    }

    public String toString()
    {
        // Action is used as an index into actions, so a value outside 0 to 5 throws
        // ArrayIndexOutOfBoundsException.
        return "File " + actions[action] + ": " + file.getAbsolutePath();
    }

    private boolean isValidAction(int action)
    {
        return action == 1 ||
               action == 3 ||
               action == 2 ||
               action == 5 ||
               action == 4;
    }
}
