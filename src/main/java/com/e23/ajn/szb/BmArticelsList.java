/*
 * Lists the articles on one page of a paper and opens the chosen one in ArticleShow. onCreate
 * takes the page's pid, name, order and paper code from the Intent and builds the header text.
 * findviewbyid then binds the views, and loaddata fetches the list as JSON. On success, parsedata
 * turns the response into Article_Model items through JsonUtils_Szb and fills the ListView. On
 * failure, or when offline, the spinner gives way to a retry text that calls loaddata again.
 */
package com.e23.ajn.szb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class BmArticelsList extends Activity {

    private ListView articleListView;
    private FinalHttp finalHttp = new FinalHttp();
    /**
     * Replaced on each successful parse; the click listener reads it at click time, so positions
     * match the current adapter rows.
     */
    private List<Article_Model> Articlelist = new ArrayList<Article_Model>();
    private String pid, vername, verorder;
    private TextView cname;
    private ImageView backbtn;
    private LinearLayout errlayout;
    private ProgressBar loading;
    private TextView reload;
    private String baozhi,bzname,cnamestr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bm_articles_list);
        pid = getIntent().getStringExtra("pid");
        vername = getIntent().getStringExtra("vername");
        verorder = getIntent().getStringExtra("verorder");
        baozhi=getIntent().getStringExtra("baozhi");
        // Maps the paper code to its display name for the header; each branch tests the same code,
        // so at most one matches.
        if(baozhi.equals("jinrb")) {
        	bzname="济南日报";
    	}
		if(baozhi.equals("jnsb")) {
        	bzname="济南时报";
    	}
		if(baozhi.equals("dsnb")) {
        	bzname="都市女报";
    	}
		// For verorder 3 and vername A, the header reads the paper name followed by -3.A.
		cnamestr=bzname+"-"+verorder+"."+vername;
        // Views are bound after cnamestr is built because findviewbyid writes it into the header.
        findviewbyid();
        loaddata();
    }

    private void findviewbyid() {
        backbtn = (ImageView) findViewById(R.id.btn_back);
        backbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        cname = (TextView) findViewById(R.id.title_text);
        cname.setText(cnamestr);
        articleListView = (ListView) findViewById(R.id.content_list_view);

        errlayout = (LinearLayout) findViewById(R.id.err_layout);
        loading = (ProgressBar) findViewById(R.id.loading);
        reload = (TextView) findViewById(R.id.reload);
        // The retry text reloads the list, from the loading state again.
        reload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reload.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                loaddata();
            }
        });
    }

    private void loaddata() {
        if (Util.isNetworkAvailable(getApplicationContext())) {
            // The pid, verorder and paper code go into the query, so the server returns the list
            // for that paper and page; ios=1 is sent unchanged.
            String url = MyConstants.Config.square + "index.php?m=content&c=index&a=bzlistjson&pid=" + pid + "&verorder=" + verorder + "&baozhi=" + baozhi +"&ios=1";

            finalHttp.get(url, new AjaxCallBack<Object>() {
                @Override
                public void onSuccess(Object t) {
                    super.onSuccess(t);
                    // Success shows the list and hides the error layout, then builds rows from the
                    // response text.
                    articleListView.setVisibility(View.VISIBLE);
                    errlayout.setVisibility(View.GONE);
                    parsedata(t.toString());
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    // On a failed request, the spinner is swapped for the retry text so the user
                    // can try again.
                    loading.setVisibility(View.GONE);
                    reload.setVisibility(View.VISIBLE);
                    Toast.makeText(BmArticelsList.this, "网络通讯异常", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // Being offline gives the same retry state as a failed request, without sending
            // anything.
            loading.setVisibility(View.GONE);
            reload.setVisibility(View.VISIBLE);
            Toast.makeText(this, "网络异常", Toast.LENGTH_LONG).show();
        }
    }

    private void parsedata(String jsonData) {
        Articlelist = JsonUtils_Szb.parseJsonArticleStr(jsonData);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // Each row map carries only the title, which SimpleAdapter binds to the content_title
        // view; row i stands for Articlelist item i.
        for (int i = 0; i < Articlelist.size(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("title", Articlelist.get(i).getTitle());
            list.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.article_list_item, new String[]{"title"}, new int[]{R.id.content_title});
        articleListView.setAdapter(adapter);
        articleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(BmArticelsList.this, ArticleShow.class);
                // The header text is passed on so the article screen shows the same paper and page
                // label.
                intent.putExtra("title", Articlelist.get(position).getTitle());
                intent.putExtra("url", Articlelist.get(position).getUrl());
                intent.putExtra("cnamestr", cnamestr);
                startActivity(intent);
            }
        });
    }
}
