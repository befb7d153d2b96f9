/*
 * Stand-in for the Facebook SDK's CallbackManager type, which GpPayAbsorbOnline declares a field
 * of and never uses.
 */
package com.facebook;

/**
 * No methods, unlike Facebook's, which declares onActivityResult.
 */
public interface CallbackManager {
}
