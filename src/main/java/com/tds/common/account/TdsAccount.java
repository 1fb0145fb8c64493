package com.tds.common.account;

/**
 * An account whose credentials sign requests; T names the account type.
 */
public abstract class TdsAccount<T extends TdsAccount<T>> {
}
