package com.example.galvovia.service;

import com.a.a.el;

public interface Seism$seismOrBuilder
      extends el {

    // optional int64 id
    boolean hasId();
    long getId();

    // optional int64 beg
    boolean hasBeg();
    long getBeg();

    // optional float mag
    boolean hasMag();
    float getMag();

    // optional float lat
    boolean hasLat();
    float getLat();

    // optional float lng
    boolean hasLng();
    float getLng();

    // optional float dep
    boolean hasDep();
    float getDep();

    // optional string epi
    boolean hasEpi();
    String getEpi();

    // optional int32 rep
    boolean hasRep();
    int getRep();

    // optional string typ
    boolean hasTyp();
    String getTyp();

    // optional string gsn
    boolean hasGsn();
    String getGsn();

    // optional string sig
    boolean hasSig();
    String getSig();

    // optional int64 upt
    boolean hasUpt();
    long getUpt();
}
