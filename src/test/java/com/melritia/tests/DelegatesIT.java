/*
 * Builds a List of Int32 and passes Java anonymous delegates to its methods, so .NET calls back
 * into Java. ForEach uses an NDelegate with no result, while RemoveAll and Find use
 * NDelegateWithResult, whose return value .NET reads as the predicate's answer. The delegate type
 * is given either as a name string with bracketed type arguments or as a closed NType.
 */
package com.melritia.tests;

import static org.junit.Assert.assertEquals;

import com.melritia.Melritia;
import com.melritia.api.NDelegate;
import com.melritia.api.NDelegateWithResult;
import com.melritia.api.NObject;
import com.melritia.api.NType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DelegatesIT {

    @Test
    public void dotNetCallsTheJavaDelegates() throws Exception {
        NType number = Melritia.getType("System.Int32");
        // Passing the Int32 NType closes List`1 to a list of Int32.
        NObject numbers = Melritia.getType("System.Collections.Generic.List`1", number).create();
        for (int i = 1; i <= 5; i++) {
            numbers.invoke("Add", i);
        }

        final List<Object> visited = new ArrayList<Object>();
        // ForEach calls delegateCalled once per element in list order, so visited ends as 1 to 5.
        numbers.invoke("ForEach", new NDelegate("System.Action`1[System.Int32]") {
            @Override
            public void delegateCalled(Object[] arguments) {
                visited.add(arguments[0]);
            }
        });
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), visited);

        // Here the delegate type is closed from an NType instead of a name string.
        NDelegateWithResult isEven = new NDelegateWithResult(Melritia.getType("System.Predicate`1", number)) {
            @Override
            public Object delegateCalled(Object[] arguments) {
                return (Integer) arguments[0] % 2 == 0;
            }
        };
        // The even values 2 and 4 are removed, so RemoveAll returns 2 and leaves 1, 3, 5 with
        // Count 3.
        assertEquals(2, (int) numbers.invoke("RemoveAll", isEven));
        assertEquals(3, (int) numbers.get("Count"));
        // Find returns the first element above 3 among 1, 3, 5, which is 5.
        assertEquals(5, (int) numbers.invoke("Find", new NDelegateWithResult("System.Predicate`1[System.Int32]") {
            @Override
            public Object delegateCalled(Object[] arguments) {
                return (Integer) arguments[0] > 3;
            }
        }));
    }
}
