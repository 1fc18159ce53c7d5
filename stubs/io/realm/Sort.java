package io.realm;

/** Part of the in-memory Realm stand-in. */
public enum Sort { ASCENDING, DESCENDING }
