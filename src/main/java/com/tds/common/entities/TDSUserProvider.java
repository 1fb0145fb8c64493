package com.tds.common.entities;

/**
 * Gives a module the session token of the current user, or null without one.
 */
public interface TDSUserProvider {
    String getSessionToken();
}
