package com.jalteza.domain.registration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VersionDescriptorImpl implements VersionDescriptor
{

	private DescriptorCurrentVersion currentVersion;
	private List versions;
	private List contributors;
	private List mergedVersionDescriptors;
	private boolean isExcluded;

	/**
	 * Builds the excluded descriptor: empty lists, null current version, and isExcluded true.
	 */
	public VersionDescriptorImpl()
	{
		// not sure this is valid, perhaps encode as a property and surpress
		// exception in read/write.
		// theoretically, every NextPage document will have this property to
		// indicate descriptor validity.
		isExcluded = true;

		this.versions = new ArrayList();
		this.contributors = new ArrayList();
		this.mergedVersionDescriptors = new ArrayList();
	}

	/**
	 * The versions and contributors lists must be non-null, since they are copied. A null merged
	 * list gives an empty merged list. isExcluded stays false.
	 */
	public VersionDescriptorImpl(DescriptorCurrentVersion currentVersion,
		List versions, List contributors, List mergedVersionDescriptors)
	{
		this.currentVersion = currentVersion;
		this.versions = new ArrayList(versions);
		this.contributors = new ArrayList(contributors);
		if (mergedVersionDescriptors != null)
			this.mergedVersionDescriptors = new ArrayList(
				mergedVersionDescriptors);
		else
			this.mergedVersionDescriptors = new ArrayList();
	}

	public DescriptorCurrentVersion getCurrentVersion()
	{
		return currentVersion;
	}

	public Iterator getVersionIterator()
	{
		return versions.iterator();
	}

	public Iterator getContributorIterator()
	{
		return contributors.iterator();
	}

	public Iterator getMergedVersionDescriptorIterator()
	{
		return mergedVersionDescriptors.iterator();
	}

	public int getVersionCount()
	{
		return this.versions.size();
	}

	public int getContributorCount()
	{
		return this.contributors.size();
	}

	public int getMergedDescriptorCount()
	{
		return this.mergedVersionDescriptors.size();
	}

	public boolean isExcluded()
	{
		return this.isExcluded;
	}

	public String toString()
	{
		return "VersionDescriptorImpl{" + "currentVersion=" + currentVersion
			+ ", versions=" + versions + ", contributors=" + contributors
			+ ", mergedVersionDescriptors=" + mergedVersionDescriptors + '}';
	}
}
