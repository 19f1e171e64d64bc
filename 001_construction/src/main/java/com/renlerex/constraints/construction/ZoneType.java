/*
 * Defines a closed set of four zone kinds as a type-safe enumeration with localized display names.
 * Each constant takes an ordinal from a counter in declaration order, 0 to 3, which matches its
 * position in VALS. readResolve uses that ordinal to replace a deserialized copy with the matching
 * constant, so identity comparisons still hold after serialization.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.util.LocalizedString;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class ZoneType implements Serializable
{
     static final long serialVersionUID =-6753218923121531710L;
    public static ZoneType OFFICEUSAREA = new ZoneType();
    public static ZoneType STOREUSAREA = new ZoneType();
    public static ZoneType FLOORCAREA = new ZoneType();
    public static ZoneType BUILDCAREA = new ZoneType();

    private static LocalizedString officeusablea = new LocalizedString("en", "Office Usable Area");
    private static LocalizedString storeusablea = new LocalizedString("en", "Store Usable Area");
    private static LocalizedString floorcommona = new LocalizedString("en", "Floor Common Area");
    private static LocalizedString buildingcommona = new LocalizedString("en", "Building Common Area");

    /**
       Enum implementation
    **/
    private final  int ordinal;
    /**
     * The four constants take ordinals 0 to 3 while this field still holds its default value; this
     * initializer then sets it back to 0 once all four exist.
     */
    private static int nextOrdinal = 0;
    /**
     * The order must follow the declaration order above, so that VALS[ordinal] returns the same
     * constant.
     */
    private static final ZoneType[] VALS = {OFFICEUSAREA, STOREUSAREA, FLOORCAREA, BUILDCAREA};

 
    private ZoneType()
    {
        ordinal = nextOrdinal++;
    }


    public int getOrdinal()
    {
        return ordinal;
    }


    public String toString()
    {
      // equals is not overridden, so these are identity checks against the four constants.
      if(this.equals(OFFICEUSAREA))
	{
	return officeusablea.getValue();
	}
      else if (this.equals(STOREUSAREA))
	{
	return storeusablea.getValue();
	}
      else if(this.equals(FLOORCAREA))
	{
	return floorcommona.getValue();
	}
      else if(this.equals(BUILDCAREA))
	{
	return buildingcommona.getValue();
	}   
      else
       return null;	 
    }

    public Object readResolve() throws ObjectStreamException
    {
        return VALS[ordinal];
    }

    /**
     * Returns the internal array itself, holding the four constants in ordinal order.
     */
    public static ZoneType[] getPossibleRoomTypes()
    {
        return VALS;
    }

}
