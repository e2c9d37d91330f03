/*
 * Shows a web page in a WebView inside a pull-to-refresh layout, loading a fixed base URL with the
 * stored login token added as a query parameter when there is one. onCreateView builds the
 * address, configures the WebView and starts the load only when the network is connected. It then
 * installs a client that lets the start URL load in this view and sends every other link to
 * WebActivity. Page start and finish drive the refresh indicator, while the pull gesture only
 * clears the indicator after two seconds and does not reload.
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

public class Web_MoCardFragment extends Fragment implements SwipyRefreshLayout.OnRefreshListener {
    private ProgressDialog progDlg;
    private View rootview;
    private WebView web_view;
    /**
     * Start URL; besides being loaded, it is the one address that shouldOverrideUrlLoading lets
     * this WebView open itself.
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
        // The inflated view is kept in a field and reused when the fragment's view is created
        // again, but all of the setup below still runs on every call.
        if (rootview == null) {
            rootview = inflater.inflate(R.layout.web_view_fragment, container, false);
        }
        progDlg = new ProgressDialog(getActivity());
        progDlg.setMessage("正在加载，请稍候...");
        userconf = FileUtil.getUserConf(getActivity());
        Date data = new Date();
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd");


        // With an empty token the address is the base constant alone; with token abc it becomes
        // the base followed by ?token=abc.
        news_url = URL_Utils.Home_MoCard_URL + (FileUtil.getToken(getActivity()).equals("") ? "" : "?token=" + FileUtil.getToken(getActivity()));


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
                    // the undecoded form that the navigation check below compares against.
                    web_view.loadUrl(URLDecoder.decode("" + news_url, "utf-8"));
                } else {
                    // Without a connection only a toast is shown and nothing is loaded; the client
                    // below is installed either way.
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
                // For the start URL the super result lets this WebView load it; any other URL
                // opens WebActivity with it in the url extra, and returning true keeps this view
                // from loading it.
                if (news_url.equals(url)) {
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
                // The indicator is shown for every page load here and cleared again in
                // onPageFinished.
                refreshView.setRefreshing(true);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                refreshView.setRefreshing(false);

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handling cancels any load that hits a certificate error.
                super.onReceivedSslError(view, handler, error);
            }
        });
        web_view.setWebChromeClient(new WebChromeClient());
        return rootview;
    }

    /**
     * Pulling only shows the indicator; the posted runnable clears it 2000 ms later on the UI
     * thread, and the page is not reloaded.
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
