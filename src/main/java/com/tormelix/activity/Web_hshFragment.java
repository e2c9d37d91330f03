/*
 * Shows the home web page in a WebView inside a pull-to-refresh layout. The address is built by
 * URL_Utils.Get_HOME_URL from the login token, today's date, the user's bids and
 * MainActivity.desc. onCreateView assembles that URL, configures the WebView and loads the page
 * only when connected. It then installs a client that lets the start URL load in this view and
 * opens any other link in WebActivity. Page start and finish drive the refresh indicator, and a
 * failed main-frame load replaces the page body with a short message.
 */
package com.tormelix.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.tormelix.Bean.URL_Utils;
import com.tormelix.Bean.UserConf;
import com.tormelix.R;
import com.tormelix.swipyrefresh.SwipyRefreshLayout;
import com.tormelix.utils.CheckUtils;
import com.tormelix.utils.FileUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Web_hshFragment extends Fragment implements SwipyRefreshLayout.OnRefreshListener {

    private ProgressDialog progDlg;
    private View rootview;
    private WebView web_view;
    /**
     * Start URL, also compared against each navigation to decide whether it stays in this view.
     */
    private String news_url = "";
    private SwipyRefreshLayout refreshView;
    private UserConf userconf;


    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is reused when the fragment's view is created again, but the URL and
        // WebView setup below run on every call.
        if (rootview == null) {
            rootview = inflater.inflate(R.layout.web_view_fragment, container, false);
        }
        progDlg = new ProgressDialog(getActivity());
        progDlg.setMessage("正在加载，请稍候...");
        userconf = FileUtil.getUserConf(getActivity());
        Date data = new Date();
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd");


        // Each value is read once per view creation: the date is today's in yyyy-MM-dd form in the
        // device's default time zone, bids is empty when no user configuration is stored, and the
        // last argument is always empty. A later change to MainActivity.desc or to the stored
        // configuration reaches the page only when this view is created again.
        news_url = URL_Utils.Get_HOME_URL(
                URL_Utils.HOME_URL,
                FileUtil.getToken(getActivity()),
                time.format(data) + "",
                (userconf == null ? "" : userconf.getBids()),
                (MainActivity.desc.equals("") ? "" : MainActivity.desc),
                "");
        refreshView = (SwipyRefreshLayout) rootview.findViewById(R.id.id_swipe_ly);
        refreshView.setOnRefreshListener(this);
        web_view = (WebView) rootview.findViewById(R.id.web_view);
        web_view.getSettings().setUseWideViewPort(true);
        web_view.getSettings().setLoadWithOverviewMode(true);
        web_view.getSettings().setSupportZoom(true);
        web_view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.getSettings().setBlockNetworkImage(false);
        web_view.getSettings().setBlockNetworkLoads(false);

        if (news_url != null) {
            try {
                if (CheckUtils.isNetworkConnected(getActivity())) {
                    // The address is percent-decoded as UTF-8 before loading, while news_url keeps
                    // the undecoded form used in the navigation check.
                    web_view.loadUrl(URLDecoder.decode("" + news_url, "utf-8"));
                } else {
                    // Without a connection only a toast appears and nothing loads; the client is
                    // still installed below.
                    Toast.makeText(getActivity(), "请先连接网络", Toast.LENGTH_LONG).show();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        web_view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean tag = false;
                // Only an exact match with the start URL loads in this WebView; every other URL
                // goes to WebActivity in the url extra, and true keeps this view from loading it.
                if (news_url != null && news_url.equals(url)) {
                    tag = super.shouldOverrideUrlLoading(view, url);
                } else {
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    tag = true;
                }
                return tag;
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The indicator stays on from page start until onPageFinished clears it.
                refreshView.setRefreshing(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                refreshView.setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Replaces the page body with a fixed message through a javascript: URL. This only
                // works because JavaScript is enabled above. This overload also fires for failed
                // sub-resources, which leave the page as it is.
                super.onReceivedError(view, request, error);
                if (!request.isForMainFrame()) return;
                // The message goes between double quotes inside the JavaScript string, so it must
                // not contain a double quote or a backslash.
                String data = "Page NO FOUND！";
                view.loadUrl("javascript:document.body.innerHTML=\"" + data + "\"");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handling cancels a load that hits a certificate error.
                super.onReceivedSslError(view, handler, error);
            }
        });
        web_view.setWebChromeClient(new WebChromeClient());
        return rootview;
    }

    /**
     * Pulling only shows the indicator; the runnable clears it 2000 ms later on the UI thread
     * without reloading the page.
     */
    @Override
    public void onRefresh(int opt) {
        //使用handler方式，来模拟网络请求数据耗时操作
        web_view.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshView.setRefreshing(false);
            }
        }, 2000);

    }

    /**
     * The load-more gesture is accepted but does nothing.
     */
    @Override
    public void onLoad(int from) {

    }

}
