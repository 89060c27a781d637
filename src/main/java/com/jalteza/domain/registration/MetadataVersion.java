/*
 * Parses a "major.minor" string into two ints when constructed and compares versions by their
 * major number first and then their minor number. A null string, a string with no dot, or a part
 * that is not an integer throws DescriptorException. equals compares the two numbers, and toString
 * prints them back in "major.minor" form.
 */
package com.jalteza.domain.registration;

import com.jalteza.util.Verify;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class MetadataVersion represents the version of a file descriptor's metadata as a major and a minor
 * version number.
 *
 * Ex: 3.2, 3.3, 4.0, etc
 */
public class MetadataVersion
{
    /**
     * Since matches() must cover the whole input, group 1 is the text before the first dot and
     * group 2 is everything after it.
     */
    private final static Pattern metadataVersionDeserializePattern = Pattern.compile("(.*?)\\.(.*?)");

    /**
     * Index 0 holds the major number and index 1 holds the minor number.
     */
    private final int[] version;

    public MetadataVersion(String versionString) throws DescriptorException
    {
        this.version = extractMetadataVersion(versionString);
    }

    /**
     * 3.2 is before 4.0 because 3 < 4; 3.2 is before 3.3 because the majors tie and 2 < 3; 3.3 is
     * not before 3.3.
     */
    public boolean before(MetadataVersion ver)
    {
        Verify.argument(version != null);

        return version[0] < ver.version[0] || (version[0] == ver.version[0] && version[1] < ver.version[1]);
    }

    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }

        if(!(o instanceof MetadataVersion))
        {
            return false;
        }

        final MetadataVersion other = (MetadataVersion) o;
        if(!Arrays.equals(version, other.version))
        {
            return false;
        }

        return true;
    }

    public String toString()
    {
        return new StringBuffer().append(version[0]).append(".").append(version[1]).toString();
    }

    /**
     * "3.2" gives {3, 2}. "1.2.3" matches with group 2 "2.3", which fails parseInt, and "3." gives
     * an empty group 2; both end as DescriptorException.
     */
    static int[] extractMetadataVersion(String metadataVersion) throws DescriptorException
    {
        if(metadataVersion == null)
        {
            throw new DescriptorException("Metadata version does not exist.");
        }

        final Matcher matcher = metadataVersionDeserializePattern.matcher(metadataVersion);
        if(!matcher.matches())
        {

            throw new DescriptorException("Metadata version is not formated correctly.");

        }

        final int[] returnValue = new int[2];
        try
        {

            returnValue[0] = Integer.parseInt(matcher.group(1));
            returnValue[1] = Integer.parseInt(matcher.group(2));

        }
        catch(NumberFormatException e)
        {

            throw new DescriptorException("Metadata version contains invalid integer values.", e);

        }

        return returnValue;
    }
}
