package com.melritia.api;

import java.util.Objects;

/**
 * A wrapper representing an enum value
 */
public class NEnum {

	private String enumName;

	/**
	 * @return name of enum type
	 */
	public String getEnumName() {
		return enumName;
	}

	private String valueName;

	/**
	 * @return name of enum constant
	 */
	public String getValueName() {
		return valueName;
	}

	private Integer value;

	/**
	 * @return enum constant value
	 */
	public Integer getValue() {
		return value;
	}

	/**
	 * Sets the constant name and value.
	 * 
	 * @param name the name
	 * @param value the value
	 */
	public void setValue(String name, Integer value) {
		this.valueName = name;
		this.value = value;
	}

	/**
	 * @param name Name.
	 * @param value Value.
	 */
	public NEnum(String name, String value) {
		this.enumName = name;
		this.valueName = value;
		// With only names known, the numeric value defaults to 0.
		this.value = 0;
	}

	/**
	 * Converts Java enum into Melritia NEnum
	 * @param javaEnum Enum to be converted
	 */
	public NEnum(Enum<?> javaEnum) {
		// Nested Java enums have '$' in their binary name. It is replaced by '+', the .NET
		// nested-type separator, e.g. a.B$C becomes a.B+C.
		this.enumName = javaEnum.getClass().getName().replace('$', '+');
		this.valueName = javaEnum.name();
		this.value = 0;
	}

	/**
	 * Converts Java enum into Melritia NEnum
	 * @param javaEnum Enum to be converted
	 */
	public static NEnum fromJavaEnum(Enum<?> javaEnum) {
		return new NEnum(javaEnum);
	}

	/**
	 * @param name Name.
	 * @param value Value.
	 * @param index Index.
	 */
	public NEnum(String name, String value, Integer index) {
		this.enumName = name;
		this.valueName = value;
		this.value = index;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) { 
		// check for null and reference equality
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		// type check and cast
		if (!(obj instanceof NEnum))
			return false;
		// Equality uses the enum type name and constant name only; the numeric value is ignored. A
		// null name on the compared object throws.
		NEnum e = (NEnum) obj;
		// compare the data members
		if (e.getEnumName().equals(this.getEnumName())
				&& e.getValueName().equals(this.getValueName()))
			return true;
		else
			return false;
	}

	/**
	 * Built from the same two names as equals, so equal values hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(enumName, valueName);
	}

}
