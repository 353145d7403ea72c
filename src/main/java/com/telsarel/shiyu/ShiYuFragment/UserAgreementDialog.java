// The app's own user agreement dialog, missing from the first commit: SplashPage shows it (not
// cancelable) on a first launch.
package com.telsarel.shiyu.ShiYuFragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuPage.HomePage;

/**
 * Shows the user agreement. Agreeing stores is_show_user_agreement=true, which SplashPage reads,
 * and opens HomePage the way SplashPage does; declining closes the app.
 */
public class UserAgreementDialog extends DialogFragment {
    private TextView agreeText, disagreeText;
    private Context context;

    public static UserAgreementDialog newInstance() {
        return new UserAgreementDialog();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialogStyle);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_agreement_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        agreeText = view.findViewById(R.id.user_agreement_agree_text);
        disagreeText = view.findViewById(R.id.user_agreement_disagree_text);

        agreeText.setOnClickListener(v -> {
            // 记录用户已同意协议，之后启动时不再弹出
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPreferences.edit().putBoolean("is_show_user_agreement", true).apply();

            // Same task-clearing launch as SplashPage uses for HomePage.
            Intent intent = new Intent(context, HomePage.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            dismiss();
        });

        // 不同意则关闭APP
        disagreeText.setOnClickListener(v -> requireActivity().finish());
    }
}
