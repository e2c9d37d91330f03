/*
 * Hosts the five-tab home screen and keeps the app's location, chosen city and server config in
 * step. onCreate wires a SmartTabLayout to a ViewPager of five fragments and animates the selected
 * tab from its title to its icon, then init starts an AMap location request and fetches the user
 * config, whose success path triggers the update check. Each location fix, and each city returned
 * by ChooseCityActivity, rewrites the static desc, geoLat and geoLng, then calls refreshNum to
 * reload the count badge on tab 2 and update_conf to send the city and coordinates to the server.
 * refreshNum depends on the pager being built, so init runs only after the tabs exist.
 */
package com.tormelix.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.LocationSource;
import com.google.gson.Gson;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.umeng.analytics.MobclickAgent;
import com.tormelix.Bean.JsonResult;
import com.tormelix.Bean.URL_Utils;
import com.tormelix.Bean.UpdateBean;
import com.tormelix.Bean.UserConf;
import com.tormelix.R;
import com.tormelix.utils.FileUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.ui.KJActivityStack;
import org.kymjs.kjframe.utils.KJLoger;

public class MainActivity extends BaseActivity implements View.OnClickListener, LocationSource,
        AMapLocationListener {


    /**
     * Tab titles in page order; the index must match tabImgs and the order the pages are added in
     * onCreate, because onPageSelected and refreshNum restore a tab's title or icon by its
     * position.
     */
    private String[] titles = new String[]{"首页", "优惠", "附近", "攻略", "找卡"};
    SmartTabLayout viewPagerTab;
    ViewPager viewPager;
    FragmentPagerItemAdapter adapter;
    private ImageButton btn_xin;
    private TextView tv_search, tv_city;
    /**
     * Icon for each tab, indexed like titles; the selected tab shows its icon in place of its
     * text.
     */
    private int[] tabImgs = new int[]{R.drawable.home_tab, R.drawable.tab_discount,
            R.drawable.tab_nearby, R.drawable.tab_strategy,
            R.drawable.tab_credit};
    private LocationManagerProxy mLocationManagerProxy;
    /**
     * Last located latitude, null until the first successful fix, so request parameters built
     * before then carry the text null.
     */
    public static Double geoLat;
    public static Double geoLng;
    /**
     * City used by search, city selection and update_conf: the saved chosen city if there is one,
     * otherwise the located city with the 市 suffix removed.
     */
    public static String desc = "";

    /**
     * City from the last fix that reported one; refreshNum sends this rather than desc, and
     * onStart compares the two to decide whether to refresh.
     */
    public static String desc_city = "";
    TextView tab, tab_last;
    /**
     * Position of the selected tab; starts at 0 so the first page counts as selected before any
     * swipe.
     */
    int lastpos = 0;

    /**
     * Latest config, from the server or from storage; refreshNum reads its bids.
     */
    private UserConf userconf;
    /**
     * Working copy built by update_conf and written to storage only after the server accepts the
     * change.
     */
    UserConf conf;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tv_city = (TextView) findViewById(R.id.tv_city);
        tv_search = (TextView) findViewById(R.id.tv_title);
        btn_xin = (ImageButton) findViewById(R.id.btn_xin);
        tv_city.setOnClickListener(this);
        tv_search.setOnClickListener(this);
        btn_xin.setOnClickListener(this);
        // Shows the saved city, or a locating placeholder until a fix or a choice arrives.
        tv_city.setText(FileUtil.getcity(this) != null ? FileUtil.getcity(this)
                : "定位中");
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        // Each tab is inflated from title_item; its tv_tabname holds the title or the icon, and
        // its tv_tip is the badge that refreshNum fills.
        viewPagerTab.setCustomTabView(R.layout.title_item, R.id.tv_tabname);
        FragmentPagerItems pages = new FragmentPagerItems(this);
        pages.add(FragmentPagerItem.of(titles[0], MainFragment.class));

        pages.add(FragmentPagerItem.of(titles[1], Web_hshFragment.class));
        pages.add(FragmentPagerItem.of(titles[2], Web_nearFragment.class));
        pages.add(FragmentPagerItem.of(titles[3], GonglueFragment.class));
        pages.add(FragmentPagerItem.of(titles[4], Web_MoCardFragment.class));

        // Kept in a field so refreshNum can attach the same adapter again.
        adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(),
                pages);
        viewPager.setAdapter(adapter);
        viewPagerTab.setViewPager(viewPager);
        viewPagerTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(final int i) {
                // Opening tab 2 hides its count badge; the next refreshNum result shows it again.
                if (i == 2)
                    viewPagerTab.getTabAt(2).findViewById(R.id.tv_tip)
                            .setVisibility(View.GONE);
                final TextView tab = ((TextView) viewPagerTab.getTabAt(i).findViewById(
                        R.id.tv_tabname));
                // The previous tab must be reset before lastpos is overwritten below. The end
                // listener grows this tab back, and shows its icon if it is still selected.
                tab_last = ((TextView) viewPagerTab.getTabAt(lastpos)
                        .findViewById(R.id.tv_tabname));
                // e.g. moving from tab 0 to tab 3 gives tab 0 back its title and a clear
                // background before lastpos becomes 3.
                tab_last.setText(titles[lastpos]);
                tab_last.setBackgroundResource(android.R.color.transparent);
                lastpos = i;
                // Shrink the selected tab, then swap its title for the icon and grow it back
                AnimatorSet s = new AnimatorSet();
                s.playTogether(
                        ObjectAnimator.ofFloat(tab, "scaleX", 1, 0.1f),
                        ObjectAnimator.ofFloat(tab, "scaleY", 1, 0.1f),
                        ObjectAnimator.ofFloat(tab, "alpha", 1, 0.25f));
                // Each half of the animation lasts 70 ms, so the title-to-icon swap takes about
                // 140 ms in total.
                s.setDuration(70).start();
                s.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator arg0) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {

                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        AnimatorSet s = new AnimatorSet();
                        if (lastpos == i) {
                            tab.setText("");
                            tab.setBackgroundResource(tabImgs[i]);
                        }
                        s.playTogether(
                                ObjectAnimator.ofFloat(tab, "scaleX", 0.1f, 1),
                                ObjectAnimator.ofFloat(tab, "scaleY", 0.1f, 1),
                                ObjectAnimator.ofFloat(tab, "alpha", 0.25f, 1));
                        s.setDuration(70).start();
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {

                    }
                });
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        // Called last because location callbacks end in refreshNum, which needs viewPager,
        // viewPagerTab and adapter to be set.
        init();

    }

    private void init() {

        URL_Utils.getAppVersionName(this);
        mLocationManagerProxy = LocationManagerProxy.getInstance(this);
        // Registers this activity for AMap updates; results arrive in
        // onLocationChanged(AMapLocation).
        mLocationManagerProxy.requestLocationData("lbs", -1, 15,
                this);

        mLocationManagerProxy.setGpsEnable(true);
        // Read here, and set again when the callback below saves the server's config. refreshNum
        // takes bids from this field.
        userconf = FileUtil.getUserConf(this);
        // The request carries the token and a timestamp, and sign is computed over the params
        // already added, so it must be put last.
        HttpParams params = new HttpParams();
        params.put("token", FileUtil.getToken(this));
        params.put("timestamp", new Date().getTime() + "");
        try {
            params.put("sign", URL_Utils.createSign(params, false));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        httpUtil.post(URL_Utils.GETCONFIG_URL, params, new HttpCallBack() {

            @Override
            public void onPreStart() {
                super.onPreStart();
                // progDlg covers the config request and is dismissed in onFinish whether the call
                // succeeds or fails.
                progDlg.show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progDlg.dismiss();
            }

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                Gson gson = new Gson();
                JsonResult json = gson.fromJson(t, JsonResult.class);
                // Code 1 stores the config, makes it the source of bids for refreshNum, and only
                // then checks for an app update; other codes skip the update check.
                if (json.getCode() == 1) {
                    UserConf user = (UserConf) URL_Utils.Json2Obj(gson, json,
                            UserConf.class);
                    FileUtil.saveUserConf(MainActivity.this, user);
                    userconf = user;
                    check_update();
                } else if (json.getCode() == -13) {
                    // Login expired: ask the user to log in again
                    final Dialog dialog = new Dialog(MainActivity.this,
                            R.style.update_dialog);
                    dialog.show();
                    Window window = dialog.getWindow();
                    WindowManager.LayoutParams lp = window
                            .getAttributes();
                    lp.x = 0;
                    lp.y = 0;
                    lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);
                    window.setGravity(Gravity.CENTER);
                    window.setContentView(R.layout.dialog_input_text_left);
                    TextView title = (TextView) window
                            .findViewById(R.id.cusdialog_title_text_left);

                    TextView dialog_context = (TextView) window
                            .findViewById(R.id.cusdialog_context_text_left);

                    Button sure = (Button) window
                            .findViewById(R.id.btn_sure_text_left);

                    Button cancel = (Button) window
                            .findViewById(R.id.btn_cancel_text_left);
                    title.setText("提示");
                    dialog_context.setText("登录已过期，请重新登录");
                    sure.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            dialog.cancel();
                            // Clears the stored login before opening LoginActivity; this activity
                            // is not finished, so it stays on the stack behind the login screen.
                            FileUtil.Logout(MainActivity.this);
                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            startActivity(intent);

                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                }
            }

        });

    }

    /**
     * Posts the platform and the current version name; a code 1 answer opens the update dialog,
     * any other answer does nothing. It uses its own KJHttp without onPreStart, so no progress
     * dialog appears.
     */
    public void check_update() {
        KJHttp http = new KJHttp();
        HttpParams params = new HttpParams();
        params.put("os", "android");

        URL_Utils.getAppVersionName(MainActivity.this);
        params.put("version", URL_Utils.getAppVersionName(MainActivity.this));
        http.post(URL_Utils.UPDATEAPP_URL, params, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                Gson gson = new Gson();
                JsonResult json = gson.fromJson(t, JsonResult.class);
                if (json.getCode() == 1) {
                    UpdateBean update = (UpdateBean) URL_Utils.Json2Obj(gson, json,
                            UpdateBean.class);
                    // The dialog text is the description with the url appended, and the link
                    // opened on confirm is that url prefixed with Img_URL.
                    update(update.getDescription() + update.getUrl(),
                            URL_Utils.Img_URL + update.getUrl());
                }
            }
        });
    }

    /**
     * Shows a centred dialog with the given text; confirming closes it and opens url with
     * ACTION_VIEW, cancelling only closes it.
     */
    public void update(final String desc, final String url) {
        final Dialog dialog = new Dialog(MainActivity.this,
                R.style.update_dialog);
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = 0;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);
        window.setContentView(R.layout.dialog_input_text_left);

        TextView title = (TextView) window
                .findViewById(R.id.cusdialog_title_text_left);

        TextView dialog_context = (TextView) window
                .findViewById(R.id.cusdialog_context_text_left);

        Button sure = (Button) window.findViewById(R.id.btn_sure_text_left);

        Button cancel = (Button) window
                .findViewById(R.id.btn_cancel_text_left);
        title.setText("更新提示");
        dialog_context.setText(desc);
        sure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.cancel();
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Handles the three header views: the button opens MyCenterActivity, the title opens a search
     * page built from the token, desc and the last position, and the city label opens the city
     * picker with desc preselected.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_xin:
                Intent intent1 = new Intent(MainActivity.this,
                        MyCenterActivity.class);
                startActivity(intent1);
                break;
            case R.id.tv_title:
                Intent intent = new Intent(MainActivity.this,
                        WebActivity.class);
                intent.putExtra(
                        "url",
                        URL_Utils.Get_SEARCH_URL(FileUtil.getToken(this), desc,
                                geoLat + "", geoLng + ""));
                startActivity(intent);
                break;
            case R.id.tv_city:
                Intent intent2 = new Intent(MainActivity.this,
                        ChooseCityActivity.class);
                intent2.putExtra("city_select", desc);
                // Request code 1 is the one matched in onActivityResult.
                this.startActivityForResult(intent2, 1);

                break;
            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case 1:
                // With no returned data nothing changes, and the current city stays.
                if (data != null) {
                    tv_city.setText(data.getExtras().getString(
                            "INTENT_KEY_CHOOSE_CITY", ""));
                    // The chosen city becomes desc and is saved, so later location fixes keep it
                    // instead of the located city; desc_city is not touched.
                    desc = data.getExtras().getString("INTENT_KEY_CHOOSE_CITY", "");
                    FileUtil.savecity(this, desc);
                    // Reloads the badge count and sends the new city to the server, in that order.
                    refreshNum();
                    update_conf();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Time of the last back press that showed the exit toast; starting at 0 means the first press
     * always prompts.
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back must be pressed twice within two seconds to exit
            if ((System.currentTimeMillis() - exitTime) > 2000) {

                Toast.makeText(getApplicationContext(), "再按一次退出",
                        Toast.LENGTH_SHORT).show();
                // e.g. presses at 10.0 s and 11.5 s exit; a press at 12.5 s after the 10.0 s one
                // only shows the toast again and restarts the two-second window.
                exitTime = System.currentTimeMillis();
            } else {
                KJActivityStack.create().AppExit(this);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * The plain Android Location callback does nothing; AMap delivers fixes through the
     * AMapLocation overload below.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        // Error code 0 marks a successful fix; a null or failed fix leaves all location state as
        // it was.
        if (aLocation != null && aLocation.getAMapException().getErrorCode() == 0) {
            geoLat = aLocation.getLatitude();
            geoLng = aLocation.getLongitude();
            desc = aLocation.getCity();
            // With no city in the fix, desc becomes the chosen city, or empty if there is none, and
            // desc_city keeps its old value.
            if (desc == null) {
                desc = FileUtil.getcity(this) == null ? "" : FileUtil.getcity(this);
            } else {
                // e.g. a city reported as X市 becomes X, which is then both desc_city and, when
                // nothing is saved, the stored city.
                desc = desc.replace("市", "");
                desc_city = desc;
                // A city already chosen by the user takes precedence over the located one
                if (FileUtil.getcity(this) == null) {
                    FileUtil.savecity(this, desc);
                    tv_city.setText(desc);
                } else {
                    desc = FileUtil.getcity(this);
                }
            }
            // Both run on every successful fix, even when desc comes from the saved choice rather
            // than the fix.
            refreshNum();
            update_conf();
        }


    }

    /**
     * Sends the city, coordinates, timestamp and token, signed over those fields, and updates the
     * stored UserConf with the new city and position only when the server answers code 1.
     */
    public void update_conf() {
        HttpParams params = new HttpParams();
        // A locating placeholder is sent as an empty city.
        params.put("city", desc.equals("定位中...") ? "" : desc);
        params.put("lat", geoLat + "");
        params.put("lng", geoLng + "");
        params.put("timestamp", new Date().getTime() + "");
        params.put("token", FileUtil.getToken(this));
        try {
            params.put("sign", URL_Utils.createSign(params, false));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // Starts from the stored config so its other fields, such as bids, survive the change.
        if (FileUtil.getUserConf(MainActivity.this) != null) {
            conf = FileUtil.getUserConf(MainActivity.this);
        } else {
            conf = new UserConf();
        }

        conf.setLat(geoLat);
        conf.setLng(geoLng);
        conf.setCity(desc);

        httpUtil.post(URL_Utils.UPDATECONFIG_URL, params, new HttpCallBack() {

            @Override
            public void onPreStart() {
                super.onPreStart();
                progDlg.show();
            }

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.debug(t);

                JsonResult json = gson.fromJson(t, JsonResult.class);
                if (json.getCode() == 1) {
                    FileUtil.saveUserConf(MainActivity.this, conf);
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progDlg.dismiss();
            }

        });

    }

    /**
     * LocationSource hooks are empty; positions come from the proxy request started in init.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener arg0) {
    }

    @Override
    public void deactivate() {
    }

    /**
     * Provider status callbacks are not used.
     */
    @Override
    public void onProviderDisabled(String arg0) {
    }

    @Override
    public void onProviderEnabled(String arg0) {
    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
    }

    /**
     * Returning to the screen reloads the count when the city in use differs from the located one,
     * e.g. after the user picked another city.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!desc.equals(desc_city)) {
            refreshNum();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng session tracking, paired with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Attaches the adapter again and rebinds the tabs, then reselects lastpos and gives that tab
     * its icon again, since the rebound tab shows its title. After that it asks the server for the
     * count shown on tab 2.
     */
    public void refreshNum() {
        viewPager.setAdapter(adapter);
        viewPagerTab.setViewPager(viewPager);
        viewPager.setCurrentItem(lastpos);
        tab = ((TextView) viewPagerTab.getTabAt(lastpos)
                .findViewById(R.id.tv_tabname));
        tab.setText("");
        tab.setBackgroundResource(tabImgs[lastpos]);

        KJHttp http = new KJHttp();
        HttpParams params = new HttpParams();
        Date data = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        params.put("reflng", geoLng + "");
        params.put("reflat", geoLat + "");
        // stime is today's date in yyyy-MM-dd form.
        params.put("stime", format.format(data) + "");
        // Empty bids until a config is stored or loaded.
        params.put("bids", userconf == null ? "" : userconf.getBids());
        params.put("range", 3000);
        // Sends desc_city, the located city, even when the user picked another one.
        params.put("city", desc_city);
        KJLoger.debug(params.getUrlParams().toString());
        http.post(URL_Utils.Home_count_URL, params, new HttpCallBack() {
            @Override
            public void onPreStart() {
                super.onPreStart();
            }

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                Gson gson = new Gson();
                JsonResult json = gson.fromJson(t, JsonResult.class);
                // Show the nearby count as a badge on the third tab
                TextView tips = (TextView) viewPagerTab.getTabAt(2)
                        .findViewById(R.id.tv_tip);
                tips.setVisibility(View.VISIBLE);
                // Counts above 99 show as 99+, e.g. 150 shows 99+ and 42 shows 42; the body is
                // parsed twice, once for the test and once for the text.
                tips.setText((Integer) URL_Utils.Json2Obj(gson, json,
                        Integer.class) > 99 ? "99+" : URL_Utils.Json2Obj(gson, json,
                        Integer.class) + "");

            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
            }

        });
    }

}
