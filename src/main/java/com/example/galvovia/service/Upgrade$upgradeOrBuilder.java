package com.example.galvovia.service;

import com.a.a.el;

public interface Upgrade$upgradeOrBuilder
      extends el {

    // optional string ver
    boolean hasVer();
    String getVer();

    // optional string dtl
    boolean hasDtl();
    String getDtl();

    // optional string lnk
    boolean hasLnk();
    String getLnk();
}
