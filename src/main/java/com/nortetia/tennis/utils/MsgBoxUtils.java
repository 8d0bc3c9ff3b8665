/*
 * Shows short toasts and modal alert or confirm dialogs. All dialogs share one builder setup with
 * the title 温馨提示 and a 取消 button.
 */
package com.nortetia.tennis.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public abstract class MsgBoxUtils {

    /**
     * The dialog is not cancelable, so the back button and touches outside it do nothing. The
     * default 取消 listener is empty; the dialog closes only through its own dismissal when a button
     * is clicked.
     */
    private static AlertDialog.Builder getAlertDialogBuilder(Context ctx) {
        return new AlertDialog.Builder(ctx)
                .setTitle("温馨提示")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false);
    }

    public static void toast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    public static void alert(Context ctx, String msg) {
        getAlertDialogBuilder(ctx).setMessage(msg).show();
    }

    public static void confirm(Context ctx, String msg, DialogInterface.OnClickListener positiveButtonClickListener) {
        getAlertDialogBuilder(ctx).setMessage(msg)
                .setPositiveButton("确定", positiveButtonClickListener)
                .show();
    }

    /**
     * Setting the negative button a second time replaces the default empty 取消 handler with the
     * caller's listener.
     */
    public static void confirm(Context ctx, String msg, DialogInterface.OnClickListener positiveButtonClickListener, DialogInterface.OnClickListener negativeButtonClickListener) {
        getAlertDialogBuilder(ctx).setMessage(msg)
                .setPositiveButton("确定", positiveButtonClickListener)
                .setNegativeButton("取消", negativeButtonClickListener)
                .show();
    }

}
