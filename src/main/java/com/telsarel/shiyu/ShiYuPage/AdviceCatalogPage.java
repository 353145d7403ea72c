/*
 * Drives the first step of filing an appeal: the user picks an appeal item, a category within that
 * item, and a county, and then moves on to the feedback form. Each picker row opens a dialog
 * fragment, and the fragment reports the user's pick back as a local broadcast. The three
 * receivers store the chosen string and position in fields and show the string in the matching
 * text view. Choosing an item also resets the category to the first entry of that item's list,
 * which comes from a map of item labels to category lists built from string-array resources. The
 * next-step button checks that no row still shows the placeholder and then passes the subject and
 * the three stored strings to QuestionFeedbackPage.
 */
package com.telsarel.shiyu.ShiYuPage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuFragment.AdviceCatalogDialog;
import com.telsarel.shiyu.ShiYuFragment.AdviceLocationDialog;
import com.telsarel.shiyu.ShiYuFragment.AdviceTitleDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Activity for the appeal-catalog screen. The position fields start at 0, so each dialog first
 * opens on its first entry until a broadcast stores another position.
 */
public class AdviceCatalogPage extends AppCompatActivity {
    private Toolbar toolbar;
    private ImageView chatBackImg;
    private TextView appealSubject;

    private LinearLayout adviceTitleContainer;
    private LinearLayout adviceCatalogContainer;
    private LinearLayout adviceLocationContainer;

    private TextView adviceTitleText;
    private TextView adviceCatalogText;
    private TextView adviceLocationText;
    private TextView adviceNextStep;
    private FragmentManager fragmentManager;

    private BroadcastReceiver adviceTitlePositionReceiver;
    private BroadcastReceiver adviceCatalogPositionReceiver;
    private BroadcastReceiver adviceLocationPositionReceiver;

    private int adviceTitlePosition;
    private int adviceCatalogPosition;
    private int adviceLocationPosition;

    /**
     * Raw value of the "who_click" extra. It is used both to pick the subject label and,
     * unchanged, as the "advice_identify_string" extra for the next page.
     */
    private String subject;
    /**
     * Item labels for the title dialog's resource. Nothing else in this activity reads this array
     * after it is loaded.
     */
    private String[] adviceTitleArray;//申诉标题
    private String[] productArray; //生产安全监管
    private String[] insuranceArray; //保险
    private String[] financeArray; //财政
    private String[] electricArray; //电力
    private String[] inlandArray;//工商
    private String[] policeArray;//公安
    private String[] broadcastArray;//广播电视
    private String[] countryEstateArray;//国土
    private String[] environmentArray;//环保
    private String[] buildingArray;//建设
    private String[] trafficArray;//交通
    private String[] educationArray;//教育
    private String[] laborSecureArray;//劳动保障
    private String[] forestArray;//林业
    private String[] commonGovernmentArray;//民政
    private String[] weatherArray;//气象
    private String[] hrArray;//人事
    private String[] thirdFarmerArray;//三农
    private String[] petrolArray;//石油
    private String[] foodMedicineArray;//食品药品
    private String[] waterArray;//水利
    private String[] taxArray;//税务
    private String[] physicsArray;//体育
    private String[] communicationArray;//通信
    private String[] pregnantChildrenArray;//卫计
    private String[] pricesArray;//物价
    private String[] administrativeEnforcementLawArray;//行政执法
    private String[] bankArray;//银行
    private String[] postOfficeArray;//邮政
    private String[] qualityControlArray;//质监

    //申诉目录字符串列表
    private ArrayList<String> productList;
    private ArrayList<String> insuranceList;
    private ArrayList<String> financeList;
    private ArrayList<String> electricList;
    private ArrayList<String> inlandList;
    private ArrayList<String> policeList;
    private ArrayList<String> broadcastList;
    private ArrayList<String> countryEstateList;
    private ArrayList<String> environmentList;
    private ArrayList<String> buildingList;
    private ArrayList<String> trafficList;
    private ArrayList<String> educationList;
    private ArrayList<String> laborSecureList;
    private ArrayList<String> forestList;
    private ArrayList<String> commonGovernmentList;
    private ArrayList<String> weatherList;
    private ArrayList<String> hrList;
    private ArrayList<String> thirdFarmerList;
    private ArrayList<String> petrolList;
    private ArrayList<String> foodMedicineList;
    private ArrayList<String> waterList;
    private ArrayList<String> taxList;
    private ArrayList<String> physicsList;
    private ArrayList<String> communicationList;
    private ArrayList<String> pregnantChildrenList;
    private ArrayList<String> pricesList;
    private ArrayList<String> administrativeEnforcementLawList;
    private ArrayList<String> bankList;
    private ArrayList<String> postOfficeList;
    private ArrayList<String> qualityControlList;

    /**
     * Maps each item label to its category list. A lookup only succeeds if the label in a
     * broadcast is exactly one of the Chinese keys put in below.
     */
    private Map<String, ArrayList<String>> subAdviceMap;

    /**
     * These three strings hold the last values the receivers got, and they are what the next page
     * receives. They can differ from what the text views show, because onResume rewrites only the
     * views.
     */
    private String adviceTitleString;
    private String adviceCatalogString;
    private String adviceLocationString;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置状态栏透明
        Window window = getWindow();
        // requestFeature must run before setContentView. Android throws if a window feature is
        // requested after the content has been set.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // LAYOUT_FULLSCREEN lets the content draw under the status bar, and LIGHT_STATUS_BAR
        // switches the status bar icons to dark so they stay visible on a light background.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.advice_catalog_page);

        fragmentManager = getSupportFragmentManager();

        //接收申诉主体
        subject = getIntent().getStringExtra("who_click");
        // Appends a fixed suffix, so the log entry shows even when the extra is absent and subject
        // is "null".
        Log.e("subject", subject + "111");

        appealSubject = findViewById(R.id.advice_identify_text);

        //状态栏返回
        toolbar = findViewById(R.id.conversation_detail_toolbar);
        chatBackImg = toolbar.findViewById(R.id.conversation_back_arrow_img);
        chatBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        //判断申诉主体
        int personType = -1;
        // A switch on a String calls hashCode on it, so the launching Intent must carry
        // "who_click". If it is missing, subject is null and this line throws
        // NullPointerException. Any value not listed leaves personType at -1.
        switch (subject) {
            case "company":
                personType = 1;
                break;
            case "base_government":
                personType = 2;
                break;
            case "government":
                personType = 3;
                break;
            case "common_person":
                personType = 0;
                break;
        }

        // Translates the code into the label shown in the header. For example, "company" gives 1,
        // and 1 sets the label to "企业". With -1 the default branch does nothing, and the label
        // keeps whatever text the layout gives it.
        switch (personType) {
            //普通群众
            case 0:
                appealSubject.setText("群众");
                break;
            //企业
            case 1:
                appealSubject.setText("企业");
                break;
            //基层政府
            case 2:
                appealSubject.setText("基层");
                break;
            //政府部门
            case 3:
                appealSubject.setText("政府");
                break;
            default:
        }


        //各申诉项目数组
        adviceTitleArray = getResources().getStringArray(R.array.advice_catalog_array);
        // Every array-and-list pair follows the same pattern, and each list below is later stored
        // in subAdviceMap under its item label.
        productArray = getResources().getStringArray(R.array.product_security_array);
        productList = new ArrayList<>(Arrays.asList(productArray));
        insuranceArray = getResources().getStringArray(R.array.insurance_array);
        insuranceList = new ArrayList<>(Arrays.asList(insuranceArray));
        financeArray = getResources().getStringArray(R.array.finance_array);
        financeList = new ArrayList<>(Arrays.asList(financeArray));
        electricArray = getResources().getStringArray(R.array.electric_array);
        electricList = new ArrayList<>(Arrays.asList(electricArray));
        inlandArray = getResources().getStringArray(R.array.inland_array);
        inlandList = new ArrayList<>(Arrays.asList(inlandArray));
        policeArray = getResources().getStringArray(R.array.police_array);
        policeList = new ArrayList<>(Arrays.asList(policeArray));
        broadcastArray = getResources().getStringArray(R.array.broadcast_array);
        broadcastList = new ArrayList<>(Arrays.asList(broadcastArray));
        countryEstateArray = getResources().getStringArray(R.array.country_estate_array);
        countryEstateList = new ArrayList<>(Arrays.asList(countryEstateArray));
        environmentArray = getResources().getStringArray(R.array.environment_array);
        environmentList = new ArrayList<>(Arrays.asList(environmentArray));
        buildingArray = getResources().getStringArray(R.array.building_array);
        buildingList = new ArrayList<>(Arrays.asList(buildingArray));
        trafficArray = getResources().getStringArray(R.array.traffic_array);
        trafficList = new ArrayList<>(Arrays.asList(trafficArray));
        educationArray = getResources().getStringArray(R.array.education_array);
        educationList = new ArrayList<>(Arrays.asList(educationArray));
        laborSecureArray = getResources().getStringArray(R.array.labor_secure_array);
        laborSecureList = new ArrayList<>(Arrays.asList(laborSecureArray));
        forestArray = getResources().getStringArray(R.array.forest_array);
        forestList = new ArrayList<>(Arrays.asList(forestArray));
        commonGovernmentArray = getResources().getStringArray(R.array.common_government_array);
        commonGovernmentList = new ArrayList<>(Arrays.asList(commonGovernmentArray));
        weatherArray = getResources().getStringArray(R.array.weather_array);
        weatherList = new ArrayList<>(Arrays.asList(weatherArray));
        hrArray = getResources().getStringArray(R.array.hr_array);
        hrList = new ArrayList<>(Arrays.asList(hrArray));
        thirdFarmerArray = getResources().getStringArray(R.array.third_farmer_array);
        thirdFarmerList = new ArrayList<>(Arrays.asList(thirdFarmerArray));
        petrolArray = getResources().getStringArray(R.array.petrol_array);
        petrolList = new ArrayList<>(Arrays.asList(petrolArray));
        foodMedicineArray = getResources().getStringArray(R.array.food_medicine_array);
        foodMedicineList = new ArrayList<>(Arrays.asList(foodMedicineArray));
        waterArray = getResources().getStringArray(R.array.water_array);
        waterList = new ArrayList<>(Arrays.asList(waterArray));
        taxArray = getResources().getStringArray(R.array.tax_array);
        taxList = new ArrayList<>(Arrays.asList(taxArray));
        physicsArray = getResources().getStringArray(R.array.physics_array);
        physicsList = new ArrayList<>(Arrays.asList(physicsArray));
        communicationArray = getResources().getStringArray(R.array.communication_array);
        communicationList = new ArrayList<>(Arrays.asList(communicationArray));
        pregnantChildrenArray = getResources().getStringArray(R.array.pregnant_children_array);
        pregnantChildrenList = new ArrayList<>(Arrays.asList(pregnantChildrenArray));
        pricesArray = getResources().getStringArray(R.array.prices_array);
        pricesList = new ArrayList<>(Arrays.asList(pricesArray));
        administrativeEnforcementLawArray = getResources().getStringArray(R.array.administrative_enforcement_of_law_array);
        administrativeEnforcementLawList = new ArrayList<>(Arrays.asList(administrativeEnforcementLawArray));
        bankArray = getResources().getStringArray(R.array.bank_array);
        bankList = new ArrayList<>(Arrays.asList(bankArray));
        postOfficeArray = getResources().getStringArray(R.array.post_office_array);
        postOfficeList = new ArrayList<>(Arrays.asList(postOfficeArray));
        qualityControlArray = getResources().getStringArray(R.array.quality_control_array);
        qualityControlList = new ArrayList<>(Arrays.asList(qualityControlArray));


        //接收选中的申诉标题的位置
        adviceTitlePositionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The dialog has to put both extras. A missing "advice_string" yields null, and a
                // missing "advice_position" falls back to 0.
                adviceTitleString = intent.getStringExtra("advice_string");
                adviceTitlePosition = intent.getIntExtra("advice_position", 0);

                // This receiver uses adviceTitleText and subAdviceMap, which are both assigned
                // only later in onCreate. It therefore depends on no broadcast arriving before
                // onCreate has finished.
                adviceTitleText.setText(adviceTitleString);
                //默认目录分类为对应分类标题的数组的第一个
                adviceCatalogString = Objects.requireNonNull(subAdviceMap.get(adviceTitleString)).get(0);
                adviceCatalogText.setText(adviceCatalogString);
            }
        };
        // The action is the package name with the suffix appended and no separator. For example,
        // the package name "com.telsarel.shiyu" gives "com.telsarel.shiyuadvice_title_string". The
        // sending dialog must build the same string, or this receiver never fires.
        LocalBroadcastManager.getInstance(this).registerReceiver(adviceTitlePositionReceiver,
                new IntentFilter(getPackageName() + "advice_title_string"));

        //接收选中的申诉目录的位置
        adviceCatalogPositionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stores only the category string and position. Nothing checks that the category
                // belongs to the currently chosen item; it is trusted as sent by the catalog
                // dialog.
                adviceCatalogString = intent.getStringExtra("advice_string");
                adviceCatalogPosition = intent.getIntExtra("advice_position", 0);

                adviceCatalogText.setText(adviceCatalogString);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(adviceCatalogPositionReceiver,
                new IntentFilter(getPackageName() + "advice_catalog_string"));

        //接收选中的所在区县的位置
        adviceLocationPositionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Same handling for the county: the string goes to the field that is forwarded to
                // the next page, and the position is used to preselect an entry when the dialog is
                // reopened.
                adviceLocationString = intent.getStringExtra("advice_string");
                adviceLocationPosition = intent.getIntExtra("advice_position", 0);

                adviceLocationText.setText(adviceLocationString);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(adviceLocationPositionReceiver,
                new IntentFilter(getPackageName() + "advice_location_string"));


        //申诉目录map
        subAdviceMap = new HashMap<>();
        subAdviceMap.put("生产安全监管", productList);
        subAdviceMap.put("保险", insuranceList);
        subAdviceMap.put("财政", financeList);
        subAdviceMap.put("电力", electricList);
        subAdviceMap.put("工商", inlandList);
        subAdviceMap.put("公安", policeList);
        subAdviceMap.put("广播电视", broadcastList);
        subAdviceMap.put("国土", countryEstateList);
        subAdviceMap.put("环保", environmentList);
        subAdviceMap.put("建设", buildingList);
        subAdviceMap.put("交通", trafficList);
        subAdviceMap.put("教育", educationList);
        subAdviceMap.put("劳动保障", laborSecureList);
        subAdviceMap.put("林业", forestList);
        subAdviceMap.put("民政", commonGovernmentList);
        subAdviceMap.put("气象", weatherList);
        subAdviceMap.put("人事", hrList);
        subAdviceMap.put("三农", thirdFarmerList);
        subAdviceMap.put("石油", petrolList);
        subAdviceMap.put("食品药品", foodMedicineList);
        subAdviceMap.put("水利", waterList);
        subAdviceMap.put("税务", taxList);
        subAdviceMap.put("体育", physicsList);
        subAdviceMap.put("通信", communicationList);
        subAdviceMap.put("卫计", pregnantChildrenList);
        subAdviceMap.put("物价", pricesList);
        subAdviceMap.put("行政执法", administrativeEnforcementLawList);
        subAdviceMap.put("银行", bankList);
        subAdviceMap.put("邮政", postOfficeList);
        subAdviceMap.put("质监", qualityControlList);

        //申诉标题布局
        adviceTitleContainer = findViewById(R.id.advice_title_container);
        //申诉目录布局
        adviceCatalogContainer = findViewById(R.id.advice_catalog_container);
        //所在区县布局
        adviceLocationContainer = findViewById(R.id.advice_location_container);

        //申诉标题
        adviceTitleText = findViewById(R.id.advice_title_text);
        //申诉目录
        adviceCatalogText = findViewById(R.id.advice_catalog_text);
        //所在区县
        adviceLocationText = findViewById(R.id.advice_location_text);

        //申诉标题下一步
        adviceNextStep = findViewById(R.id.advice_next_step);

        //点击申诉标题
        adviceTitleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the last reported position so the dialog can open on the current pick.
                // Before any pick it passes 0.
                AdviceTitleDialog adviceTitleDialog = AdviceTitleDialog.newInstance(adviceTitlePosition);
                adviceTitleDialog.show(fragmentManager, "advice_title_dialog");
            }
        });

        //点击申诉目录
        adviceCatalogContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //根据选中的申诉标题将对应的申诉目录数组传入到申诉目录dialog里
                if (adviceTitleString != null) {
                    // Hands the dialog the live ArrayList held in the map together with the last
                    // category position. That position may come from a category chosen under an
                    // earlier item.
                    AdviceCatalogDialog adviceCatalogDialog = AdviceCatalogDialog.newInstance(subAdviceMap.get(adviceTitleString), adviceCatalogPosition);
                    adviceCatalogDialog.show(fragmentManager, "advice_catalog_dialog");
                }
            }
        });
        //点击所在区县
        adviceLocationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdviceLocationDialog adviceLocationDialog = AdviceLocationDialog.newInstance(adviceLocationPosition);
                adviceLocationDialog.show(fragmentManager, "advice_location_dialog");
            }
        });

        //跳转到填写问题反馈页面
        adviceNextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation reads the visible text rather than the fields, so it works off
                // whatever onResume or the receivers last displayed.
                String adviceTitle = adviceTitleText.getText().toString().trim();
                String adviceCatalog = adviceCatalogText.getText().toString().trim();
                String adviceLocation = adviceLocationText.getText().toString().trim();

                // Checks run in the order item, category, county, and only the first row still
                // showing the placeholder gets a toast. For example, with the item picked and the
                // county missing, the category check passes, because the title receiver already
                // filled in a default category.
                if (adviceTitle.equals("请选择")) {
                    Toast.makeText(AdviceCatalogPage.this, "诉求项目不能为空！", Toast.LENGTH_SHORT).show();
                } else if (adviceCatalog.equals("请选择")) {
                    Toast.makeText(AdviceCatalogPage.this, "项目分类不能为空！", Toast.LENGTH_SHORT).show();
                } else if (adviceLocation.equals("请选择")) {
                    Toast.makeText(AdviceCatalogPage.this, "所在区县不能为空！", Toast.LENGTH_SHORT).show();
                } else {
                    // The extras come from the stored fields, not from the trimmed text. The next
                    // page therefore gets exactly the strings the dialogs broadcast.
                    Intent intent = new Intent(AdviceCatalogPage.this, QuestionFeedbackPage.class);
                    intent.putExtra("advice_identify_string", subject);
                    intent.putExtra("advice_title_string", adviceTitleString);
                    intent.putExtra("advice_catalog_string", adviceCatalogString);
                    intent.putExtra("advice_location_string", adviceLocationString);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Runs after onCreate and again each time the activity returns to the foreground, for example
     * when coming back from QuestionFeedbackPage.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Only the displayed text goes back to the placeholder. The stored strings and positions
        // keep their values, so the category row stays tappable and the dialogs reopen at their
        // earlier positions, while the next-step check again asks for every row.
        adviceTitleText.setText("请选择");
        adviceCatalogText.setText("请选择");
        adviceLocationText.setText("请选择");
    }

    @Override
    protected void onDestroy() {
        // Each receiver registered in onCreate is removed here with the same LocalBroadcastManager
        // instance. Without this, the manager would keep references to the destroyed activity and
        // its views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adviceTitlePositionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adviceCatalogPositionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adviceLocationPositionReceiver);
        super.onDestroy();
    }
}
