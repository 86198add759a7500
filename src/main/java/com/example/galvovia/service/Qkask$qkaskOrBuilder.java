package com.example.galvovia.service;

import com.a.a.el;

public interface Qkask$qkaskOrBuilder
      extends el {

    // optional int64 id
    boolean hasId();
    long getId();

    // optional int64 beg
    boolean hasBeg();
    long getBeg();
}
