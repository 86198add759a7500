package com.example.galvovia.service;

import com.a.a.el;

public interface Notify$notifyOrBuilder
      extends el {

    // optional int64 id
    boolean hasId();
    long getId();

    // optional string sig
    boolean hasSig();
    String getSig();

    // optional string dtl
    boolean hasDtl();
    String getDtl();
}
