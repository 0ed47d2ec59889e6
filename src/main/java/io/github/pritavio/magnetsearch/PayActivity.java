/*
 * Runs the in-app purchase screen, choosing one of three paths from the payment SDK's state when
 * it is created. If the app is inactive and an order is saved, it queries that order: a paid order
 * is activated with its code, and an unpaid one leads to a new payment request. If the app is
 * already active, it shows a notice and closes. Otherwise it requests payment directly. Payment
 * happens in PaymentActivity; when this screen resumes afterwards, the order is queried again, and
 * an unpaid result offers refresh or close. Every request goes into one CompositeDisposable that
 * onDestroy disposes, and results are observed on the main thread before any dialog is shown.
 */
package io.github.pritavio.magnetsearch;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.github.pritavio.magnetsearch.utils.ProDialogs;
import io.github.pritavio.magnetsearchpro.R;
import io.github.pritavio.pay.PaySDK;
import io.github.pritavio.pay.activity.PaymentActivity;
import io.github.pritavio.pay.models.OrderInfo;
import io.github.pritavio.pay.models.PayInfo;

public class PayActivity extends AppCompatActivity {

    private static final String TAG = PayActivity.class.getSimpleName();

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.progressBar)
    ProgressBar mProgressBar;

    PaySDK paySdk;
    CompositeDisposable disposables;
    /**
     * Set by requestPayUrl and cleared by onResume, so the order is re-queried once after the user
     * returns from the payment screen rather than on every resume.
     */
    boolean waitingForPayUrl;
    /**
     * Order id from the latest payment parameters; refreshOrder queries this value, not the id
     * stored in the SDK.
     */
    String orderId;

    /**
     * Handles an order re-queried after payment. An unpaid order shows a dialog that back or an
     * outside tap cannot cancel, so the user must close the screen or refresh, and refresh loops
     * back here through refreshOrder. A paid order is activated and the result continues in
     * onActivated.
     */
    private void onOrderQueried(OrderInfo info) {
        if (!info.isPay) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("购买失败").setMessage("订单未支付\n如果你已经支付，请按刷新按钮刷新状态，如果还不成功，请加作者QQ，\"关于\"-\"QQ\"")
                    .setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).setNegativeButton("刷新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    refreshOrder();
                }
            }).setCancelable(false);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            disposables.add(paySdk.activeApp(info.activeCode)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(isSuccess -> onActivated(info, isSuccess), e -> showActivationFailure(e))
            );
        }
    }

    private void onActivated(OrderInfo info, Boolean isActive) {
        if (isActive) {
            ProDialogs.showActivationSuccessDialog(this, info.activeCode)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            finish();
                        }
                    });
        }
        else {
            ProDialogs.showMessageDialog(this, "激活失败", "无效激活码");
        }
    }


    /**
     * Stores the order id before launching the payment screen, so that refreshOrder, triggered
     * from onResume on return, knows which order to check.
     */
    private void startPayment(PayInfo payUrlParams) {
        orderId = payUrlParams.orderId;
        startActivity(PaymentActivity.getCallingIntent(this, orderId));
    }

    private void showActivationError(Throwable e) {
        ProDialogs.showMessageDialog(this, "激活失败", "发生错误").setOnDismissListener(dialog -> dismissDialog(dialog));
    }

    private void refreshOrder() {
        disposables.add(paySdk.queryOrder(orderId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(orderInfo -> onOrderQueried(orderInfo), e -> showActivationError(e))
        );
    }


    /**
     * Startup path for a saved order: a paid order is activated directly, and an unpaid one falls
     * back to a fresh payment request, which replaces orderId once the parameters arrive.
     */
    private void activateOrder(OrderInfo orderInfo) {
        if (orderInfo.isPay) {
            disposables.add(paySdk.activeApp(orderInfo.activeCode)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(success -> showActivationResult(orderInfo, success), e -> logActivationError(e))
            );
        }
        else {
            requestPayUrl();
        }
    }

    private void showAccessError(Throwable e) {
        Toast.makeText(this, "访问错误", Toast.LENGTH_LONG).show();
    }

    private void showActivationResult(OrderInfo orderInfo, Boolean success) {
        if (success) {
            ProDialogs.showActivationSuccessDialog(this, orderInfo.activeCode)
                    .setOnDismissListener(dialog -> finishOnDialogClose(dialog));
        }
        else {
            ProDialogs.showMessageDialog(this, "激活失败", "无效激活码");
        }
    }

    private static void dismissDialog(DialogInterface dialog) {
        dialog.dismiss();
    }

    private void showActivationFailure(Throwable e) {
        ProDialogs.showMessageDialog(this, "激活失败", "发生错误");
    }

    private void finishOnDialogClose(DialogInterface dialog) {
        finish();
    }

    private void showToastError(Throwable e) {
        Toast.makeText(this, "ERROR", Toast.LENGTH_SHORT).show();
    }

    private void logActivationError(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()));
        ProDialogs.showMessageDialog(this, "激活失败", "发生错误");
    }

    /**
     * The flag is raised before the request is sent, so it is already set when startPayment opens
     * the payment screen; a failed request shows a toast and leaves the flag set.
     */
    public void requestPayUrl() {
        waitingForPayUrl = true;
        disposables.add(PaySDK.getInstance(this).getPayUrlParams()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(payUrlParams -> startPayment(payUrlParams), e -> showAccessError(e))
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("小磁力BT内购");
        paySdk = PaySDK.getInstance(this);
        disposables = new CompositeDisposable();
        mProgressBar.setVisibility(View.VISIBLE);
        // Branch order matters: an inactive app with a saved order resumes that order, an active
        // app only gets a notice, and only an inactive app without a saved order starts a new
        // payment.
        if (!paySdk.isActive() && paySdk.getOrderId() != null) {
            disposables.add(paySdk.queryOrder(paySdk.getOrderId())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(orderInfo -> activateOrder(orderInfo), e -> showToastError(e))
            );
        }
        else if (paySdk.isActive()) {
            ProDialogs.showMessageDialog(this, "你已经购买", "").setOnDismissListener(dialogInterface -> finishOnDismiss(dialogInterface));
        }
        else {
            requestPayUrl();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing here stops pending query, activation and payment callbacks from opening
        // dialogs on a destroyed activity.
        disposables.dispose();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both conditions are needed: the flag limits this to a return after a payment request,
        // and the SDK must hold an order id. The flag is cleared before querying so that a repeat
        // resume does not query again.
        if (waitingForPayUrl && paySdk.getOrderId() != null) {
            waitingForPayUrl = false;
            refreshOrder();
        }
    }

    private void finishOnDismiss(DialogInterface dialogInterface) {
        finish();
    }

}
