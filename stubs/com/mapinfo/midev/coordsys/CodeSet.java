package com.mapinfo.midev.coordsys;

import com.mapinfo.midev.util.Code;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the vendor's set of codes that name one coordinate system.
 */
public final class CodeSet {

    private final List<Code> codes;

    public CodeSet(Code... codes) {
        this.codes = Arrays.asList(codes);
    }

    /**
     * @return the first code given by the authority (any case), or null if it gave none.
     */
    public Code getFirstCode(String authority) {
        for (Code code : codes) {
            if (code.getAuthority().equalsIgnoreCase(authority)) {
                return code;
            }
        }
        return null;
    }
}
