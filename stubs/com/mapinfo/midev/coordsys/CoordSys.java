package com.mapinfo.midev.coordsys;

/**
 * Stand-in for the vendor's coordinate system, reduced to the codes that name it.
 */
public final class CoordSys {

    private final CodeSet codes;

    public CoordSys(CodeSet codes) {
        this.codes = codes;
    }

    public CodeSet getCodes() {
        return codes;
    }
}
