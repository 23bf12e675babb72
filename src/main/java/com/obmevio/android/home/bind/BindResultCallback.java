package com.obmevio.android.home.bind;

/** Handed through a bind request so its answer can be matched; it has no members yet. */
public interface BindResultCallback {
}
