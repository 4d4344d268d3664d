/*
 * Checks that Command.FunctionType codes read back: for each constant, valueOf applied to its
 * getCode value gives the same constant, and code 5 reads as UNKNOWN.
 */
package com.norbero.weave.authority.request;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommandTest
{
    @Test
    public void everyStoredFunctionTypeIsReadBackFromItsCode()
    {
        for (Command.FunctionType type : Command.FunctionType.values())
        {
            assertEquals(type, Command.FunctionType.valueOf(type.getCode()));
        }
        assertEquals(Command.FunctionType.UNKNOWN, Command.FunctionType.valueOf(5));
    }
}
