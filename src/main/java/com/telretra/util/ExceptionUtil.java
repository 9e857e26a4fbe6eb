package com.telretra.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil
{
    /**
     * The stack trace of t, starting with a line break so that it can follow a log message
     * directly; "" for null.
     */
    public static final String getStackTrace( Throwable t )
    {
        if ( t == null )
        {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter( sw );
        // The leading line break lets the trace follow a log message directly.
        pw.println();
        t.printStackTrace( pw );
        // Flushed so that everything written reaches sw before it is read.
        pw.flush();
        return sw.toString();
    }
}
