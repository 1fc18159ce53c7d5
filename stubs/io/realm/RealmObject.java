package io.realm;

/** Part of the in-memory Realm stand-in: the base class of stored model classes. */
public abstract class RealmObject {
}
