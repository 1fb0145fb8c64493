package com.tds.common.permission;

/**
 * Texts of TdsPermission's dialogs: the intent texts lead to the app's settings page after a
 * permanent denial, the tip texts explain a denial that can still be asked again.
 */
public class PermissionConfig {
    final String intentTitle;
    final String intentReason;
    final String intentConfirm;
    final String tipTitle;
    final String tipReason;
    final String cancel;
    final String tipConfirm;

    public PermissionConfig(String intentTitle, String intentReason, String intentConfirm, String tipTitle,
                            String tipReason, String cancel, String tipConfirm) {
        this.intentTitle = intentTitle;
        this.intentReason = intentReason;
        this.intentConfirm = intentConfirm;
        this.tipTitle = tipTitle;
        this.tipReason = tipReason;
        this.cancel = cancel;
        this.tipConfirm = tipConfirm;
    }
}
