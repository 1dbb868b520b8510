/*
 * Holds the extension's settings in seven list fields: two lists of strings and five lists of
 * typed configuration entries. Each field starts as an empty ArrayList. Setters store whatever
 * list they are given, including null, and getters hand back that same list, so callers can change
 * it in place. equals compares all seven fields by value through a chain of two private helpers,
 * and hashCode mixes the same seven fields, so equal instances hash alike.
 */
package com.ca.apm.agent.attribute.extension.model;

import java.util.ArrayList;
import java.util.List;

public class Configuration{

	/**
	 * Every list starts empty, so a freshly built instance returns empty lists rather than null
	 * until a setter stores something else.
	 */
	private List<String> environmentProperties = new ArrayList<String>();

	private List<String> systemProperties = new ArrayList<String>();

	private List<StaticAttributeConfiguration> staticAttributeConfiguration = new ArrayList<StaticAttributeConfiguration>();

	private List<ExternalFileConfiguration> externalFileConfiguration = new ArrayList<ExternalFileConfiguration>();

	private List<SentinelFileConfiguration> sentinelFileConfiguration = new ArrayList<SentinelFileConfiguration>();
	
	private List<ApplicationAttributeConfiguration> applicationConfiguration = new ArrayList<ApplicationAttributeConfiguration>();
	
	private List<ManifestFileConfiguration> manifestFileConfiguration = new ArrayList<ManifestFileConfiguration>();
	
	
	
	
	/**
	 * Returns the stored list itself, so adding to it changes this object and, through it, equals
	 * and hashCode.
	 */
	public List<String> getEnvironmentProperties() {
		return environmentProperties;
	}

	/**
	 * Keeps the caller's list reference, and null is accepted; the null branches in equals and
	 * hashCode exist for that case.
	 */
	public void setEnvironmentProperties(List<String> environmentProperties) {
		this.environmentProperties = environmentProperties;
	}


	public List<String> getSystemProperties() {
		return systemProperties;
	}

	public void setSystemProperties(List<String> systemProperties) {
		this.systemProperties = systemProperties;
	}

	public List<StaticAttributeConfiguration> getStaticAttributeConfiguration() {
		return staticAttributeConfiguration;
	}

	public void setStaticAttributeConfiguration(
			List<StaticAttributeConfiguration> staticAttributeConfiguration) {
		this.staticAttributeConfiguration = staticAttributeConfiguration;
	}

	
	public List<ExternalFileConfiguration> getExternalFileConfiguration() {
		return externalFileConfiguration;
	}

	public void setExternalFileConfiguration(
			List<ExternalFileConfiguration> externalFileConfiguration) {
		this.externalFileConfiguration = externalFileConfiguration;
	}

	
	public List<SentinelFileConfiguration> getSentinelFileConfiguration() {
		return sentinelFileConfiguration;
	}

	public void setSentinelFileConfiguration(
			List<SentinelFileConfiguration> sentinelFileConfiguration) {
		this.sentinelFileConfiguration = sentinelFileConfiguration;
	}

	public List<ApplicationAttributeConfiguration> getApplicationConfiguration() {
		return applicationConfiguration;
	}

	public void setApplicationConfiguration(List<ApplicationAttributeConfiguration> applicationConfiguration) {
		this.applicationConfiguration = applicationConfiguration;
	}

	public List<ManifestFileConfiguration> getManifestFileConfiguration() {
		return manifestFileConfiguration;
	}

	public void setManifestFileConfiguration(List<ManifestFileConfiguration> manifestFileConfiguration) {
		this.manifestFileConfiguration = manifestFileConfiguration;
	}

	


	/**
	 * Folds the fields in alphabetical order with the usual 31-multiplier. A null field adds 0,
	 * matching equals, which treats two nulls as equal. With all lists empty, each hashes to 1, so
	 * the first steps give 31*1+1=32, then 31*32+1=993, and later steps wrap around in int
	 * arithmetic.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((applicationConfiguration == null) ? 0
						: applicationConfiguration.hashCode());
		result = prime
				* result
				+ ((environmentProperties == null) ? 0 : environmentProperties
						.hashCode());
		result = prime
				* result
				+ ((externalFileConfiguration == null) ? 0
						: externalFileConfiguration.hashCode());
		result = prime
				* result
				+ ((manifestFileConfiguration == null) ? 0
						: manifestFileConfiguration.hashCode());
		result = prime
				* result
				+ ((sentinelFileConfiguration == null) ? 0
						: sentinelFileConfiguration.hashCode());
		result = prime
				* result
				+ ((staticAttributeConfiguration == null) ? 0
						: staticAttributeConfiguration.hashCode());
		result = prime
				* result
				+ ((systemProperties == null) ? 0 : systemProperties.hashCode());
		return result;
	}

	/**
	 * Compares applicationConfiguration and environmentProperties here, then defers the other five
	 * fields to the helpers. It stops at the first mismatch.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses an exact class match rather than instanceof, so a subclass instance never equals a
		// plain Configuration.
		if (getClass() != obj.getClass())
			return false;
		Configuration other = (Configuration) obj;
		// Two nulls count as equal, and null versus non-null does not. Otherwise List.equals
		// compares element by element in order, so the same entries in a different order are
		// unequal.
		if (applicationConfiguration == null) {
			if (other.applicationConfiguration != null)
				return false;
		} else if (!applicationConfiguration.equals(other.applicationConfiguration))
			return false;
		if (environmentProperties == null) {
			if (other.environmentProperties != null)
				return false;
		} else if (!environmentProperties.equals(other.environmentProperties))
			return false;
		
		// The field comparisons are split across equalsExternalAndManifestFiles and
		// equalsSentinelStaticAndSystem; together they cover all seven fields, and any new field
		// must be added to one of them and to hashCode.
		return equalsExternalAndManifestFiles(other);
	}

	/**
	 * Second link of the equals chain. It returns false on the first mismatch in the external or
	 * manifest lists; otherwise it hands over to the last helper.
	 */
	private boolean equalsExternalAndManifestFiles(Configuration other) {
		if (externalFileConfiguration == null) {
			if (other.externalFileConfiguration != null)
				return false;
		} else if (!externalFileConfiguration.equals(other.externalFileConfiguration))
			return false;
		if (manifestFileConfiguration == null) {
			if (other.manifestFileConfiguration != null)
				return false;
		} else if (!manifestFileConfiguration.equals(other.manifestFileConfiguration))
			return false;
		
		return equalsSentinelStaticAndSystem(other);
	}

	/**
	 * Last link of the equals chain. It reaches true only when every earlier comparison, including
	 * those in equals and the previous helper, has matched.
	 */
	private boolean equalsSentinelStaticAndSystem(Configuration other) {
		if (sentinelFileConfiguration == null) {
			if (other.sentinelFileConfiguration != null) {
				return false;
			}
		} else if (!sentinelFileConfiguration.equals(other.sentinelFileConfiguration))
			return false;
		if (staticAttributeConfiguration == null) {
			if (other.staticAttributeConfiguration != null)
				return false;
		} else if (!staticAttributeConfiguration.equals(other.staticAttributeConfiguration))
			return false;
		if (systemProperties == null) {
			if (other.systemProperties != null)
				return false;
		} else if (!systemProperties.equals(other.systemProperties))
			return false;
		return true;
	}

	/**
	 * Prints each list through its own toString, so a null field shows as "null" and entries print
	 * through their own classes.
	 */
	@Override
	public String toString() {
		return "Configuration [environmentProperties="
				+ environmentProperties + ", systemProperties="
				+ systemProperties + ", staticAttributeConfiguration="
				+ staticAttributeConfiguration + ", externalFileConfiguration="
				+ externalFileConfiguration + ", sentinelFileConfiguration="
				+ sentinelFileConfiguration + ", applicationConfiguration="
				+ applicationConfiguration + ", manifestFileConfiguration="
				+ manifestFileConfiguration + "]";
	}


}
