/*
 * Checks that the holder classes NSByte, NUInt and NUShort reach .NET as SByte, UInt32 and UInt16,
 * as reported by Convert.GetTypeCode. It also checks that their values survive, including
 * 4000000000, which does not fit a Java int.
 */
package com.melritia.tests;

import static org.junit.Assert.assertEquals;

import com.melritia.Melritia;
import com.melritia.api.NEnum;
import com.melritia.api.NType;
import com.melritia.api.types.NSByte;
import com.melritia.api.types.NUInt;
import com.melritia.api.types.NUShort;

import org.junit.Test;

public class NumericTypesIT {

    @Test
    public void theHoldersReachDotNetAsTheirTypes() throws Exception {
        NType convert = Melritia.getType("System.Convert");
        // GetTypeCode returns a TypeCode NEnum, which is read by its constant name.
        assertEquals("SByte", convert.<NEnum>invoke("GetTypeCode", new NSByte((byte) -5)).getValueName());
        assertEquals("UInt32", convert.<NEnum>invoke("GetTypeCode", new NUInt(4000000000L)).getValueName());
        assertEquals("UInt16", convert.<NEnum>invoke("GetTypeCode", new NUShort(65535)).getValueName());
        // -5 keeps its sign through SByte and is widened to a Java long.
        assertEquals(-5L, (long) convert.invoke("ToInt64", new NSByte((byte) -5)));
        assertEquals(4000000000L, (long) convert.invoke("ToInt64", new NUInt(4000000000L)));
        assertEquals(65535L, (long) convert.invoke("ToInt64", new NUShort(65535)));
    }
}
