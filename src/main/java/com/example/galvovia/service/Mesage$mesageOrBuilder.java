package com.example.galvovia.service;

import com.a.a.el;

public interface Mesage$mesageOrBuilder
      extends el {

    // optional int64 id
    boolean hasId();
    long getId();

    // optional string msg
    boolean hasMsg();
    String getMsg();
}
