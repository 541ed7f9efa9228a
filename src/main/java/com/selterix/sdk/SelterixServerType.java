/*
 * Lists the three server environments, each with a debug flag, and resolves an exact,
 * case-sensitive name to its constant, returning null when no name matches.
 */
package com.selterix.sdk;

//DEV: development(debuggable), STG: staging(debuggable), LIVE: live(not debuggable)
public enum SelterixServerType
{
    DEV (true),
    STG (true),
    LIVE (false),
    ;
    
    private final boolean isdebug;
    private SelterixServerType(boolean b)   { isdebug = b; }
    public boolean isDebug()        { return isdebug; }
    
    public static SelterixServerType getType(String sType) {
        for(SelterixServerType type : values()) {
            if(sType.equals(type.name())) {
                return type;
            }
        }

        return null;
    }
}
