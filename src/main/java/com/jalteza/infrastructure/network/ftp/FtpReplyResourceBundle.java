/*
 * Maps FTP command strings to arrays of one-digit strings, served through the standard
 * ResourceBundle lookup. A key's trailing space is part of the key, so a lookup must use the
 * command text exactly as listed.
 */
package com.jalteza.infrastructure.network.ftp;

import java.util.ListResourceBundle;

class FtpReplyResourceBundle extends ListResourceBundle {

    /**
     * Returns the shared static table itself, so the bundle's keys and values are exactly those
     * rows.
     */
    public Object[][] getContents() {
        return cmdGrps;
    }

    /**
     * Each row is {key, String[]}, so callers must read values with getObject or getStringArray,
     * because getString would fail the cast. The digits are FTP reply-code classes: 1 preliminary,
     * 2 completion, 3 intermediate. For example, "RETR " lists both 1 and 2, while "RNFR " lists
     * only 3.
     */
    static final Object[][] cmdGrps = {
                    {"FTP_INIT"  ,     new String[]{"2"}},
            {"ACCT "  ,        new String[]{"2"}},
            {"APPE "  ,        new String[]{"1", "2"}},
            {"CDUP"  ,         new String[]{"2"}},
            {"CWD "   ,        new String[]{"2"}},
            {"DELE "  ,        new String[]{"2"}},
            {"LIST"  ,         new String[]{"1", "2"}},
            {"MKD "   ,        new String[]{"2"}},
            {"PASV"  ,         new String[]{"2"}},
            {"PASS "  ,        new String[]{"2", "3"}},
            {"PORT "  ,        new String[]{"2"}},
            {"PWD"   ,         new String[]{"2"}},
            {"QUIT"  ,         new String[]{"2"}},
            {"RETR "  ,        new String[]{"1", "2"}},
            {"RNFR "  ,        new String[]{"3"}},
            {"RNTO "  ,        new String[]{"2"}},
            {"REST "  ,        new String[]{"3"}},
            {"RMD "   ,        new String[]{"2"}},
            {"SITE "  ,        new String[]{"2"}},
            {"STOR "  ,        new String[]{"1", "2"}},
            {"SYST"  ,         new String[]{"2"}},
            {"TYPE "  ,        new String[]{"2"}},
            {"USER "  ,        new String[]{"3", "2"}}
    };
}
