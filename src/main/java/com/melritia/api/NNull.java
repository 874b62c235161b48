package com.melritia.api;

/**
 * Melritia null object wrapper with some additional information.
 */
public class NNull {

    private String typeName;
	private NType type;

    /**
     * Instantiates a new null object.
     * 
     * @param nullTypeName
     *            type name of the null object
     */
    public NNull(String nullTypeName)
	{
		this.typeName = nullTypeName;
	}

	/**
	 * Only the type is set here and typeName stays null. The getters used by equals and hashCode
	 * fall back between the two.
	 */
	public NNull(NType nullType) {
    	this.type = nullType;
	}

	/**
	 * Returns object type name.
	 * 
     * @return object type name
     */
    public String getTypeName() {
        return typeName;
    }

	public NType getType() {
		return type;
	}


	/*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
		String localType;
		// For example, "System.String" and "String" both hash as "String". If neither the type nor
		// the name is set, this throws.
		if (this.getType() != null)
			localType = this.getType().getTypeName();
		else
			localType = this.getTypeName();

		// equals may match a qualified name with a simple one, so hash the simple name
		return localType.substring(localType.lastIndexOf(".") + 1).hashCode();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NNull)) {
            return false;
        }

		NNull compared = (NNull) obj;
		String localType;
		if (this.getType() != null)
			localType = this.getType().getTypeName();
		else
			localType = this.getTypeName();
		String comparedType;
		if (compared.getType() != null)
			comparedType = compared.getType().getTypeName();
		else
			comparedType = compared.getTypeName();

		// Two qualified names must match in full. If either name is simple, both are reduced to
		// simple names: "System.String" equals "String", but "A.String" does not equal "B.String".
		if (!localType.contains(".") || !comparedType.contains(".")) {
			if (localType.contains(".")) localType = localType.substring(localType.lastIndexOf(".")+1);
			if (comparedType.contains(".")) comparedType = comparedType.substring(comparedType.lastIndexOf(".")+1);
		}
		return localType.equals(comparedType);
    }
}
