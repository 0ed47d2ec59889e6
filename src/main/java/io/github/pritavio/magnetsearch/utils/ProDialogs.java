/*
 * Builds the app's upgrade and activation dialogs. showUpgradeDialog offers the Play Store page,
 * an activation button that swaps to showActivateDialog and, when allowed, a paid route through
 * PayActivity. showActivateDialog sends the entered code to PaySDK. On success it dismisses
 * itself, opens showActivationSuccessDialog and posts an ActiveProEvent on the default EventBus.
 * The input and success dialogs attach their button listeners in an OnShowListener, because the
 * buttons exist only after show(). Listeners set that way keep the dialog open until code
 * dismisses it. The success dialog casts its context to Activity.
 */
package io.github.pritavio.magnetsearch.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import io.github.pritavio.config.RemoteConfig;
import io.github.pritavio.magnetsearch.PayActivity;
import io.github.pritavio.magnetsearch.model.ActiveProEvent;
import io.github.pritavio.magnetsearchpro.R;
import io.github.pritavio.pay.PaySDK;
import io.github.pritavio.pay.PayUtils;

import java.io.File;
import java.util.Locale;

public class ProDialogs {

    public static AlertDialog showUpgradeDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.upgrade_pro))
                .setMessage(context.getString(R.string.get_pro_content))
                .setPositiveButton(context.getString(R.string.go_to_play), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("market://details?id=io.github.pritavio.magnetsearchpro");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        boolean found = context.getPackageManager()
                                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
                        if (found) {
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, context.getString(R.string.store_not_install), Toast.LENGTH_LONG).show();
                        }
                    }
                });
        // The neutral button dismisses this dialog before opening the activation dialog, so the
        // two never stack.
        builder.setNeutralButton("激活", (dialog, which) -> dismissAndShowActivate(context, dialog, which));
        // 有Google Play的，只弹出google play版
        final double localPrice = PaySDK.getInstance(context).getLocalPrice();
        // The paid button appears only if the build is not a Play build or Play Services are
        // missing, the local price is non-zero and the remote payEnable value is "true". For
        // example, a Play build on a device with Play Services never gets it.
        boolean usePayActivity = (!AppUtils.isGooglePlayBuild()) || (!AppUtils.isGooglePlayServicesAvailable(context));
        if (usePayActivity && localPrice != 0 && RemoteConfig.getString("payEnable", "false").equals("true")) {
            // The label appends the price with the ￥ sign, so a price of 12.0 reads as the alipay
            // string followed by (￥12.0).
            builder.setNegativeButton(context.getString(R.string.alipay) + "(￥" + localPrice + ")", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(context, PayActivity.class);
                    context.startActivity(intent);
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public static AlertDialog showActivationSuccessDialog(Context context, final String activationCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final String message = "你的激活码: " + activationCode;
        // Not cancelable: back presses and taps outside do not close it, so the user must use the
        // close button after saving the code.
        builder.setCancelable(false);
        builder.setTitle("🎉🎉🎉激活成功")
                .setMessage("你已获得高级版本\n请重新打开App\n" + message + "\n\n请复制或截图保存你的激活码");
        // Null listeners here only create the buttons; the real handlers are set in onShow, so
        // taps do not auto-dismiss the dialog.
        builder.setPositiveButton("截图保存", null);
        builder.setNegativeButton("复制激活码", null);
        builder.setNeutralButton("关闭", null);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clip carries the raw activation code with an empty label.
                        ClipData clip = ClipData.newPlainText("", activationCode);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(context, "已复制激活码", Toast.LENGTH_LONG).show();
                    }
                });
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The screenshot is written only when storage permission is granted.
                        // Otherwise a toast asks the user to retry and the permission is requested
                        // with request code 4000, which leaves the dialog open for a second tap.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED ) {
                            // The image is named after the code, so code ABC gives ABC.jpg in the
                            // download folder.
                            File file = new File(AppUtils.getDownloadDir(), activationCode + ".jpg");
                            // This captures the dialog's own decor view, so the image holds the
                            // visible code; the context must be an Activity or the cast fails.
                            PayUtils.takeScreenshot((Activity) context, alertDialog.getWindow().getDecorView(), file);
                            Toast.makeText(context, "保存成功：" + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, "请授权重试", Toast.LENGTH_SHORT).show();
                            ActivityCompat.requestPermissions((Activity)context, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, 4000);
                        }
                    }
                });

                alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
        alertDialog.show();
        return alertDialog;
    }

    public static AlertDialog showMessageDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.app_close, (dialog, which) -> dismissDialog(dialog, which));
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    private static void dismissAndShowActivate(Context context, DialogInterface dialog, int which) {
        dialog.dismiss();
        showActivateDialog(context);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static AlertDialog showActivateDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_pay_activate, null);
        final TextInputLayout inputLayout = (TextInputLayout) view.findViewById(R.id.input_layout);
        final AppCompatEditText input = (AppCompatEditText) view.findViewById(R.id.input);
        // On devices whose manufacturer string contains MEIZU, in any case, the input hint is
        // emptied and its colour made transparent.
        if (Build.MANUFACTURER.toUpperCase(Locale.US).contains("MEIZU")) {
            input.setHint("");
            input.setHintTextColor(Color.TRANSPARENT);
        }

        builder.setTitle("激活操作")
                .setView(view)
                .setPositiveButton("激活", null)
                .setNegativeButton("取消", null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                AlertDialog dialog = (AlertDialog) di;
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty code never reaches PaySDK; the layout shows an inline error and
                        // the dialog stays open.
                        final String activeCode = input.getText().toString();
                        if (!TextUtils.isEmpty(activeCode)) {
                            // Results are delivered on the main thread so the dialog and layout
                            // can be touched. Any error becomes false, which shows the
                            // invalid-code message instead of reaching the subscriber as an error.
                            PaySDK.getInstance(context).activeApp(activeCode)
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .onErrorReturnItem(false)
                                    .subscribe((io.reactivex.functions.Consumer<Boolean>) result -> handleActivationResult(di, context, activeCode, inputLayout, result));
                        } else {
                            inputLayout.setError("激活码不能为空");
                        }
                    }

                    private void handleActivationResult(DialogInterface di, Context context, String activeCode, TextInputLayout inputLayout, Boolean result) {
                        if (result) {
                            // The dialog is dismissed before the success dialog is shown, so only
                            // one remains; the event lets other subscribers react to the new pro
                            // state.
                            di.dismiss();
                            ProDialogs.showActivationSuccessDialog(context, activeCode);
                            org.greenrobot.eventbus.EventBus.getDefault().post(new ActiveProEvent());
                        } else {
                            inputLayout.setError("无效激活码");
                        }
                    }
                });

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel closes the dialog explicitly, because the listener set here
                        // replaces the default dismiss-on-click behaviour.
                        di.dismiss();
                    }
                });
            }
        });

        dialog.show();
        return dialog;
    }
}
