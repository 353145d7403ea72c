/*
 * Decides where the app goes at launch. onCreate reads two stored values, starts a RongIM
 * connection when a token is stored, and builds a permission-explanation dialog. onStart shows
 * that dialog while a checked permission is missing, or else calls startWhichPage. startWhichPage
 * waits 1200 ms and then watches connectivity. When offline it shows a dialog that closes the
 * screen; when online it shows the user agreement on a first launch or opens HomePage in a cleared
 * task. The dialog's buttons and onRequestPermissionsResult lead to the same agreement-or-home
 * choice. onStop cancels the monitor, the pending post and the dialog, so the flow starts again on
 * the next onStart.
 */
package com.telsarel.shiyu.ShiYuPage;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.androidstudy.networkmanager.Monitor;
import com.androidstudy.networkmanager.Tovuti;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuFragment.UserAgreementDialog;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

public class SplashPage extends AppCompatActivity {

    // 检查用户是否已登陆相关变量
    private SharedPreferences sharedPreferences;                 // 存储登录状态信息
    /**
     * Read from default preferences under "rong_token"; the empty default means no connection is
     * attempted.
     */
    private String rongTokenString;

    // 动态申请权限相关变量
    private AlertDialog alertDialog;                              // 对话框对象
    // 申请相关用户权限
    private final int REQUEST_CODE_READ_WRITE_LOCATION_CAMERA = 101;

    // 检测用户是否首次打开APP
    private boolean isShowUserAgreement;

    // 启动页停顿用的Handler，停止时取消未执行的跳转
    private Handler newHandler;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 取消半透明状态栏
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // 布局延伸到状态栏下方，状态栏使用深色图标
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // 由窗口绘制系统栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // 布局不受屏幕边界限制
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // 设置启动页布局
        setContentView(R.layout.splash_page);

        // 取出本地的是否已经显示过用户协议布尔值
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored value this is false, so the agreement branch is taken. Every later branch
        // reads this value, which is loaded once here.
        isShowUserAgreement = sharedPreferences.getBoolean("is_show_user_agreement", false);

        rongTokenString = sharedPreferences.getString("rong_token", "");
        // The connection result is only logged; navigation below neither waits for it nor depends
        // on it.
        if (!rongTokenString.equals("")) {

                // 已保存token时连接融云服务器
                RongIM.connect(rongTokenString, new RongIMClient.ConnectCallback() {

                    /**
                     * 数据库打开回调
                     * @param code 数据库打开状态
                     */
                    @Override
                    public void onDatabaseOpened(RongIMClient.DatabaseOpenStatus code) {
                        Log.e("code", code.name());
                    }

                    /**
                     * 连接融云成功
                     * @param userid 当前 token 对应的用户 id
                     */
                    @Override
                    public void onSuccess(String userid) {
                        Log.e("登录状态", userid);
                    }

                    /**
                     * 连接融云失败
                     * @param errorCode  错误码
                     */
                    @Override
                    public void onError(RongIMClient.ConnectionErrorCode errorCode) {
                        Log.e("errorCode", errorCode.name());
                    }
                });
        }

        // 权限说明对话框builder对象
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Built once and reused by onStart, which can show it on every start while a permission is
        // missing. setCancelable(false) below forces the user to pick one of the two buttons.
        builder.setMessage("鞍山互动宝App需要相关权限以保证正常运行！")
                .setPositiveButton("明白", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks for six permissions in a fixed order; onRequestPermissionsResult
                        // indexes grantResults by this order, so the two must change together.
                        dialog.dismiss();

                        // 申请所需的危险权限
                        ActivityCompat.requestPermissions(SplashPage.this,
                                new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA},
                                REQUEST_CODE_READ_WRITE_LOCATION_CAMERA);
                    }
                })
                .setNegativeButton("暂时不", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 提示用户权限未开启
                        Toast.makeText(SplashPage.this,
                                "当前权限没有得到允许，可能部分功能无法正常使用！",
                                Toast.LENGTH_SHORT)
                                .show();
                        // Declining skips startWhichPage's delay and network check and goes
                        // straight to the agreement or HomePage.
                        dialog.dismiss();

                        // 如果不是第一次进入APP，则直接进入主页面
                        if (!isShowUserAgreement) {

                            // 第一次进入APP，则弹出自定义进入对话框
                            UserAgreementDialog userAgreementDialog = UserAgreementDialog.newInstance();
                            // Not cancelable, so back or an outside touch cannot dismiss the
                            // agreement.
                            userAgreementDialog.setCancelable(false);
                            userAgreementDialog.show(getSupportFragmentManager(), "show_agreement");
                        } else {

                            // 不是第一次进入APP，直接进入主页面
                            Intent intent = new Intent(SplashPage.this, HomePage.class);
                            // NEW_TASK with CLEAR_TASK removes this splash from the back stack, so
                            // pressing back in HomePage does not return here.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }

                    }
                }).setCancelable(false);

        // The instance must exist before onStart shows it and before onStop dismisses it.
        alertDialog = builder.create();

    }

    /**
     * Shows the dialog at the first missing permission. The storage branch fires only when read
     * and write are both denied, so granting either one lets the checks move on. startWhichPage
     * runs only after every check passes. onStart also runs again after the system prompt or a
     * return from the background, so the dialog or the delayed post may repeat.
     */
    @Override
    public void onStart() {
        super.onStart();
        // 检查所需权限是否已开启，未开启则弹出权限说明对话框
        if(ContextCompat.checkSelfPermission(SplashPage.this, Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED) {         //查询拨打电话权限有没有开启

            // 将提示框显示出来
            alertDialog.show();

        } else if(ContextCompat.checkSelfPermission(SplashPage.this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(SplashPage.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // 将提示框显示出来
            alertDialog.show();

        } else if(ContextCompat.checkSelfPermission(SplashPage.this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {                    //查询定位权限有没有开启

            // 将提示框显示出来
            alertDialog.show();

        }  else if(ContextCompat.checkSelfPermission(SplashPage.this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {                    //查询相机权限有没有开启

            // 将提示框显示出来
            alertDialog.show();

        } else if(ContextCompat.checkSelfPermission(SplashPage.this, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {                    //查询录音权限有没有开启

            // 将提示框显示出来
            alertDialog.show();

        } else {

            // 判断当前网络状态，从而决定进入哪个界面
            startWhichPage();
        }
    }

    // 跳转主页面需要的判断内容
    public void startWhichPage() {

        // 使用Handler的postDelayed()方法进行停顿，避免启动页启动时间太短
        newHandler = new Handler();
        // The 1200 ms delay keeps the splash on screen. Handler() binds to the calling thread's
        // looper, which is the main thread for both callers. onStop cancels it if it has not run
        // yet; onStart posts it again.
        newHandler.postDelayed(new Runnable() {
            // Runs on the main thread 1200 ms after posting. The monitor it registers stays active
            // until onStop calls stop().
            @Override
            public void run() {

                Tovuti.from(SplashPage.this).monitor(new Monitor.ConnectivityListener() {

                    // Only isConnected picks the branch; the connection type and speed are
                    // ignored.
                    @Override
                    public void onConnectivityChanged(int connectionType, boolean isConnected, boolean isFast) {
                        if(!isConnected) {
                            new AlertDialog.Builder(SplashPage.this).setMessage("当前没有连接网络，请检查网络连接！")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Confirming ends the splash screen, so the user must
                                            // relaunch once a network is available.
                                            finish();
                                        }
                                    }).setCancelable(false).show();
                        } else {

                            // 如果不是第一次进入APP，则直接进入主页面
                            if (!isShowUserAgreement) {

                                // 防止崩溃
                                if (!isFinishing()) {

                                    // 第一次进入APP，则弹出自定义进入对话框
                                    UserAgreementDialog userAgreementDialog = UserAgreementDialog.newInstance();
                                    userAgreementDialog.setCancelable(false);
                                    userAgreementDialog.show(getSupportFragmentManager(), "show_agreement");
                                }


                            } else {

                                // 不是第一次进入APP，直接进入主页面
                                Intent intent = new Intent(SplashPage.this, HomePage.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }


                        }
                    }
                });

            }
            //设置1.2秒的延迟时间
        }, 1200);
    }

    /**
     * Undoes what onStart started: it stops connectivity monitoring, drops any pending delayed
     * post so navigation cannot fire while the screen is hidden, and hides the permission dialog.
     * The next onStart repeats the checks and posts again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // 关闭网络检测，防止内存泄漏
        Tovuti.from(SplashPage.this).stop();
        if (newHandler != null) {
            // Passing null removes every callback and message on this handler, which only ever
            // holds the one delayed runnable.
            newHandler.removeCallbacksAndMessages(null);
        }

        // 让之前弹出的提示框消失，防止内存泄漏
        alertDialog.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array means the request produced no answers, so nothing happens here and
        // the next onStart can show the dialog again.
        if (grantResults.length == 0) {
            return;
        }

        // Indices 0 to 5 follow the request order: call phone, read storage, write storage, record
        // audio, coarse location, camera. Any denial, or a different request code, takes the else
        // branch.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED
                && grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[3] == PackageManager.PERMISSION_GRANTED
                && grantResults[4] == PackageManager.PERMISSION_GRANTED && grantResults[5] == PackageManager.PERMISSION_GRANTED
                && requestCode == REQUEST_CODE_READ_WRITE_LOCATION_CAMERA) {

            // 判断当前网络状态，从而决定进入哪个界面
            startWhichPage();

        } else {

            // After a refusal a first launch shows the agreement; a returning user goes to
            // HomePage, as on declining the permission dialog.
            if (!isShowUserAgreement) {
                // 第一次进入APP，则弹出自定义进入对话框
                UserAgreementDialog userAgreementDialog = UserAgreementDialog.newInstance();
                userAgreementDialog.setCancelable(false);
                userAgreementDialog.show(getSupportFragmentManager(), "show_agreement");
                // On a first launch the refusal shows this toast together with the agreement
                // dialog.
                Toast.makeText(SplashPage.this,
                        "当前权限没有得到允许，可能部分功能无法正常使用！",
                        Toast.LENGTH_SHORT)
                        .show();
            } else {
                // 不是第一次进入APP，直接进入主页面
                Intent intent = new Intent(SplashPage.this, HomePage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }

    }

}
