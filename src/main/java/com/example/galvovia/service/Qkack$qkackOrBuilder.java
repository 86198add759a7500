package com.example.galvovia.service;

import com.a.a.el;

public interface Qkack$qkackOrBuilder
      extends el {

    // optional int64 id
    boolean hasId();
    long getId();

    // optional int64 gap
    boolean hasGap();
    long getGap();
}
