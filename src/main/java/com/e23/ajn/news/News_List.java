/*
 * Shows one category's news feed in a pull-to-refresh list, with a looping image carousel, up to
 * four activity image slots and a game entry in the list header, and rows drawn by ItemAdapter.
 * When the view is created, the category's cached JSON reply is read from MyDataBase and rendered.
 * lazyLoad then fetches page 1 from the server once the fragment is both created and visible and
 * the last fetch is more than 120 seconds old. puttolistview reads the parsed reply by index: 0
 * carousel thumbs, 1 news, 2 activity images, 3 game images. A fresh reply is written back to the
 * database with its time. Pull-up loading asks for the next page, sending the last item's id, and
 * addtolistview appends it; for catid "12" a separate request decides whether a floating corner
 * image shows.
 */
package com.e23.ajn.news;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.hd.Hd_Content_Activity;
import com.e23.ajn.hd.ZhanjiUpload;
import com.e23.ajn.imgshow.Tuji;
import com.e23.ajn.out.Outurl_Content_Activity;
import com.e23.ajn.utils.MyDataBase;
import com.e23.ajn.utils.Util;
import com.e23.ajn.utils.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class News_List extends Fragment implements XListView.IXListViewListener {

    /**
     * Per-category cache holding the last list reply and the time it was stored; onCreateView
     * reads or creates the row and puttolistview rewrites it after each fresh load.
     */
    private MyDataBase dataBase;
    private View rootView;
    /**
     * Container for the carousel indicator dots; it is filled in puttolistview and emptied before
     * a fresh load rebuilds it, so dots from the previous reply are not kept.
     */
    private ViewGroup dotview;
    /**
     * One dot per carousel thumb, indexed by thumb position; GuidePageChangeListener reads this
     * field, so it always refers to the dots of the most recent render.
     */
    private ImageView[] imageViews;
    private Context context;
    private LinearLayout actview, gameview;
    private RelativeLayout actview1, actview2, actview3, actview4;
    private ImageView actimg1, actimg2, actimg3, actimg4, game, zhanji;
    private TextView acttxt1, acttxt2, acttxt3, acttxt4, loadmoretxt;
    private ItemAdapter itemadapter;
    /**
     * Shared HTTP client used for the list, load-more and corner-image requests; onCreateView sets
     * its charset to GBK before any request is made. Replies arrive through the onSuccess and
     * onFailure callbacks.
     */
    private FinalHttp fh = new FinalHttp();
    private FrameLayout layout_imglist;
    private LayoutInflater inflater;
    private MyViewPager imglistpager;
    private XListView NewsListView;
    private ImageView itemimg, ztimg;
    private TextView newsclass;
    private TextView txt;
    private RelativeLayout refreshing;
    //图片下载器
    private DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub).showImageForEmptyUri(R.drawable.ic_stub).showImageOnFail(R.drawable.ic_stub)
            .cacheInMemory(true).cacheOnDisc(true).considerExifParams(true).build();
    /**
     * Process-wide image loader singleton; every image in the header, carousel and rows is shown
     * through it with the options above, which supply the stub drawable while loading, for an
     * empty URI and on failure.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Fades an image in the first time its URI is displayed; see AnimateFirstDisplayListener.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();


    /**
     * Backing list of news rows, shared by reference with itemadapter, so changing it here changes
     * what the list shows after notifyDataSetChanged. A fresh load clears and refills it,
     * load-more appends, and row clicks index into it.
     */
    private List<News_Model.news> Newslist = new ArrayList<News_Model.news>();
    /**
     * Activity images from section 2 of the reply; cleared and refilled on each render that has
     * news.
     */
    private List<News_Model.actimg> Actimglist = new ArrayList<News_Model.actimg>();
    /**
     * Game entries from section 3; only the first entry is shown, and the click handlers read it
     * at click time.
     */
    private List<News_Model.gameimg> gameimglist = new ArrayList<News_Model.gameimg>();
    /**
     * Page number of the last page requested. A fresh load resets it to 1; load-more increments it
     * before the request and decrements it again when the request fails or the reply lacks a news
     * section.
     */
    private int page = 1;
    /**
     * Carousel pages built in puttolistview; there are two more pages than thumbs (see the loop
     * pages).
     */
    private ArrayList<View> pageViews;
    private GuidePageAdapter GuideAdapter;
    /**
     * Sections of the last parsed reply; every parse replaces this list.
     */
    private List<News_Model> nlist = new ArrayList<News_Model>();
    /**
     * Scratch reference to whichever reply section is being read at the moment.
     */
    private News_Model nm = new News_Model();
    /**
     * category_id, model and cname come from the fragment arguments. lastid is the id of the last
     * loaded row and is sent as the paging cursor; it is updated only when Newslist has items.
     */
    private String category_id = "", model, lastid;
    private String cname;
    /**
     * isVisible and isViewCreated must both be true for lazyLoad to fetch; the first is set from
     * the visibility hint, the second at the end of onCreateView.
     */
    private boolean isVisible = false;
    private boolean isViewCreated = false;
    private ProgressBar loadmoreprogressbar;
    private View header, imglayout;
    /**
     * Set when the carousel pager receives ACTION_CANCEL and cleared on the next touch event it
     * gets or on ACTION_UP in the list; while set, the list's touch listener consumes events.
     */
    boolean canscoll = false;
    /**
     * Raw text of the last reply rendered, from the cache or the server.
     */
    private String cachecontent;
    /**
     * Time of the last successful fresh load in epoch seconds; 0 means none yet, which makes
     * lazyLoad fetch.
     */
    private int lastupdate;

    /**
     * Builds the view, reads the arguments (cname, catid, model must be present), renders any
     * cached reply for the category and then attempts a lazy load. this.inflater and rootView are
     * set first because findviewbyid uses both.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        context = this.getActivity();
        rootView = inflater.inflate(R.layout.news_list, container, false);
        fh.configCharset("gbk");
        findviewbyid();
        cname = getArguments().getString("cname");
        category_id = getArguments().getString("catid");
        model = getArguments().getString("model");
        // The adapter gets the same Newslist object, not a copy, so later clear and addAll calls
        // on the field are what the rows display.
        itemadapter = new ItemAdapter(context, Newslist);
        //数据库帮助类
        dataBase = new MyDataBase(context);
        Cursor cr = dataBase.query(category_id);
        // No row for this category yet: an empty row is inserted so the category has an entry, and
        // lastupdate 0 and an empty cache make the first visible lazyLoad fetch from the server.
        if (!cr.moveToFirst()) {
            dataBase.addMethod(category_id, "", "");
            lastupdate = 0;
            cachecontent = "";
        } else {
            // lastupdate is not read from the stored row here; it keeps its in-memory value, 0 for
            // a new fragment, so a cached render is still followed by a fetch once the fragment is
            // visible.
            cachecontent = cr.getString(cr.getColumnIndex("result"));
            nlist = JsonUtils_News.parseJsonBackStr(cachecontent);
            // The parse here only checks that the cached text yields sections; the list is cleared
            // and puttolistview parses the text again in cache mode, which skips the database
            // write and the list clear.
            if (nlist.size() > 0) {
                nlist.clear();
                initDate(category_id, false, cachecontent);
            }
        }
        cr.close();
        // Must be set before lazyLoad, otherwise a fragment that was already visible would not
        // fetch until its visibility changed again.
        isViewCreated = true;
        lazyLoad();
        if (category_id.equals("12")) {
            getztimg();
        }
        return rootView;
    }

    /**
     * The hint can arrive before onCreateView; lazyLoad then does nothing until onCreateView sets
     * isViewCreated and calls it again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (this.getUserVisibleHint()) {
            isVisible = true;
            lazyLoad();
        } else {
            isVisible = false;
        }
    }

    /**
     * Fetches page 1 only when the view exists, the fragment is visible and more than 120 seconds
     * have passed since lastupdate. Example: lastupdate 1000 and now 1100 gives 100, so nothing
     * happens; at 1121 the difference is 121 and the reload starts.
     */
    private void lazyLoad() {
        if (isViewCreated && isVisible) {
            if (System.currentTimeMillis() / 1000 - lastupdate > 120) {
                refreshing.setVisibility(View.VISIBLE);
                initDate(category_id, true, "");
                if (category_id.equals("12")) {
                    getztimg();
                }
            }
        }
    }

    /**
     * Ends every loading indicator: the centre spinner, the pull-to-refresh header and the
     * load-more footer. Each outcome of a request passes through it so no indicator stays on.
     */
    private void onLoad() {
        refreshing.setVisibility(View.GONE);
        NewsListView.stopRefresh();
        NewsListView.stopLoadMore();
        NewsListView.setRefreshTime("");
    }


    //上拉加载数据（滚动到底部数据加载）
    @Override
    public void onLoadMore() {
        initMoreDate();
    }

    /**
     * With updated true, fetches page 1 from the server and renders it as a fresh reply; with
     * updated false, renders the given result string in cache mode. A missing network connection
     * ends the indicators and shows a long toast.
     */
    private void initDate(final String cateid, boolean updated, String result) {
        if (updated) {
            if (Util.isNetworkAvailable(getActivity())) {
                // Reset before the request so the next load-more asks for page 2.
                page = 1;
                String url = MyConstants.Config.appc + "index.php?m=content&c=index&a=lists&catid=" + cateid + "&os=android&page=1";
                fh.get(url, new AjaxCallBack<Object>() {
                    @Override
                    public void onSuccess(Object t) {
                        super.onSuccess(t);
                        try {
                            // Note that this callback passes the category_id field, not the cateid
                            // argument, as the key for the database write.
                            puttolistview(t.toString(), false, category_id);
                        } catch (JSONException e) {
                            // A parse failure still ends the indicators; the list keeps whatever
                            // it showed before.
                            onLoad();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        onLoad();
                        Toast.makeText(context, "网络通讯异常", Toast.LENGTH_LONG)
                                .show();
                    }
                });
            } else {
                onLoad();
                Toast.makeText(context, "网络异常", Toast.LENGTH_LONG).show();
            }
        } else {
            try {
                puttolistview(result, true, cateid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Wires the list, its header and the corner image, and sizes them from
     * MyConstants.Config.s_width. It must run before any render, since puttolistview uses the
     * header views found here.
     */
    private void findviewbyid() {
        NewsListView = (XListView) rootView.findViewById(R.id.listView1);
        NewsListView.setDividerHeight(0);
        NewsListView.setPullLoadEnable(true);
        NewsListView.setXListViewListener(this);
        header = inflater.inflate(R.layout.news_listheader, null);
        layout_imglist = (FrameLayout) header.findViewById(R.id.layout_imglist);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout_imglist.getLayoutParams();
        // Carousel height is 57% of the screen width: with a width of 720 px it is (int) 410.4 =
        // 410 px.
        params.height = (int) (MyConstants.Config.s_width * 0.57);
        layout_imglist.setLayoutParams(params);
        imglistpager = (MyViewPager) header.findViewById(R.id.imglist);
        // Returns false so the pager still handles every touch itself; it only records whether the
        // gesture was cancelled (ACTION_CANCEL) or not.
        imglistpager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_CANCEL) {
                    canscoll = true;
                } else {
                    canscoll = false;
                }
                return false;
            }
        });

        // While canscoll is true the listener returns true, which skips the list's own touch
        // handling; ACTION_UP clears the flag and the event of that call is also passed on.
        NewsListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    canscoll = false;
                }
                return canscoll;
            }
        });
        // The header is attached here, before puttolistview sets the adapter.
        NewsListView.addHeaderView(header);
        ztimg = (ImageView) rootView.findViewById(R.id.imageztimg);
        RelativeLayout.LayoutParams ztimgpara = (RelativeLayout.LayoutParams) ztimg.getLayoutParams();
        //设置为正方形
        ztimgpara.height = (int) (MyConstants.Config.s_width * 0.57 * 0.4);
        ztimgpara.width = (int) (MyConstants.Config.s_width * 0.57 * 0.4);
        // Side is 57% x 40% of the width, and the top margin is the carousel height minus half
        // that side. Example with 720 px: side (int) 164.16 = 164, top (int)(410.4 - 82.08) = 328,
        // so the image's vertical middle sits at the carousel's height; the right margin is 24 px.
        int top = (int) (MyConstants.Config.s_width * 0.57 - (MyConstants.Config.s_width * 0.57 * 0.4) / 2);
        ztimgpara.setMargins(0, top, 24, 0);
        ztimg.setLayoutParams(ztimgpara);
        refreshing = (RelativeLayout) rootView.findViewById(R.id.refreshing);
        // loadmoretxt and loadmoreprogressbar are taken from this footer layout; initMoreDate and
        // addtolistview update them.
        View footer = inflater.inflate(R.layout.load_more_footer, null);
        loadmoretxt = (TextView) footer.findViewById(R.id.loadMoreText);
        loadmoreprogressbar = (ProgressBar) footer
                .findViewById(R.id.loadmoreprogressbar);
        actview = (LinearLayout) header.findViewById(R.id.activityimgview);
        actview1 = (RelativeLayout) header.findViewById(R.id.actview1);
        actimg1 = (ImageView) header.findViewById(R.id.actimg1);
        acttxt1 = (TextView) header.findViewById(R.id.acttxt1);
        actview2 = (RelativeLayout) header.findViewById(R.id.actview2);
        actimg2 = (ImageView) header.findViewById(R.id.actimg2);
        acttxt2 = (TextView) header.findViewById(R.id.acttxt2);
        actview3 = (RelativeLayout) header.findViewById(R.id.actview3);
        actimg3 = (ImageView) header.findViewById(R.id.actimg3);
        acttxt3 = (TextView) header.findViewById(R.id.acttxt3);
        actview4 = (RelativeLayout) header.findViewById(R.id.actview4);
        actimg4 = (ImageView) header.findViewById(R.id.actimg4);
        acttxt4 = (TextView) header.findViewById(R.id.acttxt4);
        gameview = (LinearLayout) header.findViewById(R.id.gameview);
        game = (ImageView) header.findViewById(R.id.imagegame);
        zhanji = (ImageView) header.findViewById(R.id.imagezhanji);
    }

    /**
     * Starts the analytics page timer under "newslist" plus the category id; onPause ends it under
     * the same key, so the two names must stay identical.
     */
    @Override
    public void onResume() {
        super.onResume();
        StatService.onPageStart(getActivity(), "newslist" + category_id);
    }

    /**
     * Renders a parsed reply into the header and list. cacehe true means the text came from the
     * database: nothing is stored and Newslist is not cleared. Sections are read by fixed index 0
     * to 3, and an empty parse shows the load-failure toast instead.
     */
    public void puttolistview(String result, boolean cacehe, String catid) throws JSONException {
        nlist = JsonUtils_News.parseJsonBackStr(result);
        if (nlist.size() > 0) {
            // Fresh reply: keep its text, clear the rows so the new page replaces them, store
            // reply and time in seconds, and remove the old dots before new ones are added.
            if (!cacehe) {
                cachecontent = result;
                if (Newslist != null) {
                    Newslist.clear();
                }
                dataBase.modMethod(catid, result, System.currentTimeMillis() / 1000 + "");
                lastupdate = (int) (System.currentTimeMillis() / 1000);
                if (dotview != null) {
                    dotview.removeAllViews();
                }
            }
            nm = nlist.get(0); // thumb焦点图数据
            if (nm.getThumb().size() != 0) {
                // For n thumbs the pages are: a copy of the last thumb, thumbs 0 to n-1, then a
                // copy of the first, n+2 in all. Example with n = 3: [t2, t0, t1, t2, t0]; the
                // copies at both ends let GuidePageChangeListener jump and make the carousel loop.
                pageViews = new ArrayList<View>();
                int length = nm.getThumb().size();
                imglayout = inflater.inflate(R.layout.thumbitem, null);
                itemimg = (ImageView) imglayout.findViewById(R.id.itemimg);
                // 图片加载器
                imageLoader.displayImage(nm.getThumb().get(length - 1).getThumb(), itemimg, options, animateFirstListener);
                txt = (TextView) imglayout.findViewById(R.id.txt_thumb);
                txt.setText(nm.getThumb().get(length - 1).getTitle());
                pageViews.add(imglayout);
                for (int i = 0; i < nm.getThumb().size(); i++) {
                    imglayout = inflater.inflate(R.layout.thumbitem, null);
                    itemimg = (ImageView) imglayout.findViewById(R.id.itemimg);
                    // 图片加载器
                    imageLoader.displayImage(nm.getThumb().get(i).getThumb(), itemimg, options, animateFirstListener);
                    txt = (TextView) imglayout.findViewById(R.id.txt_thumb);
                    txt.setText(nm.getThumb().get(i).getTitle());
                    newsclass = (TextView) imglayout.findViewById(R.id.newsclass);
                    // The category label is set only on the real pages, not on the two copies; an
                    // empty label leaves the text view as inflated.
                    if (!nm.getThumb().get(i).getNewsclass().equals("")) {
                        newsclass.setText("[" + nm.getThumb().get(i).getNewsclass() + "]");
                    }

                    pageViews.add(imglayout);
                }
                imglayout = inflater.inflate(R.layout.thumbitem, null);
                itemimg = (ImageView) imglayout.findViewById(R.id.itemimg);
                // 图片加载器
                imageLoader.displayImage(nm.getThumb().get(0).getThumb(), itemimg, options, animateFirstListener);
                txt = (TextView) imglayout.findViewById(R.id.txt_thumb);
                txt.setText(nm.getThumb().get(0).getTitle());
                pageViews.add(imglayout);
                // 点点
                imageViews = new ImageView[nm.getThumb().size()];
                dotview = (ViewGroup) header.findViewById(R.id.viewGroup);
                LinearLayout.LayoutParams margin;
                ImageView imageView;
                for (int i = 0; i < nm.getThumb().size(); i++) {
                    margin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    margin.setMargins(10, 0, 0, 0);
                    imageView = new ImageView(context);
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(15, 15);
                    imageView.setLayoutParams(layoutParams);
                    imageViews[i] = imageView;
                    if (i == 0) {
                        imageViews[i].setBackgroundResource(R.drawable.shape_dot_focus);
                    } else {
                        imageViews[i].setBackgroundResource(R.drawable.shape_dot_normal);
                    }
                    dotview.addView(imageViews[i], margin);
                }
                // Adapter and change listener both get the thumb list of this reply, so clicks and
                // dot updates keep matching these pages even after nlist is replaced.
                GuideAdapter = new GuidePageAdapter(nm.getThumb(), pageViews);
                imglistpager.setAdapter(GuideAdapter);
                // Page 1 is the first real thumb; page 0 is the copy of the last one.
                imglistpager.setCurrentItem(1);
                GuidePageChangeListener pagechangelistener = new GuidePageChangeListener(nm.getThumb(), imglistpager);
                imglistpager.setOnPageChangeListener(pagechangelistener);
            } else {
                // A reply without thumbs takes the whole header out of the list, including the
                // activity and game areas it holds.
                if (header != null) {
                    NewsListView.removeHeaderView(header);
                }
            }
            //新闻数据
            nm = nlist.get(1);
            Newslist.addAll(nm.getNews());
            // An empty news page skips the header slots, the game entry and the row taps below; it
            // still shows the emptied list and ends the load.
            if (nm.getNews().size() > 0) {
                // 活动数据
                nm = nlist.get(2);
                // Cleared first so images from the previous reply do not stay in the slots.
                Actimglist.clear();
                Actimglist.addAll(nm.getActimg());
                if (Actimglist.size() != 0) {
                    actview.setVisibility(View.VISIBLE);
                    // One flag per fixed header slot. The first Actimglist.size() flags are set,
                    // so the slots fill in list order; images past the fourth have no slot.
                    boolean visible[] = new boolean[4];
                    for (int i = 0; i < Actimglist.size() && i < visible.length; i++) {
                        visible[i] = true;
                    }
                    // Slots 1 and 2 hide their caption when there are fewer than three images;
                    // slots 3 and 4 always show theirs. Each shown slot loads its image and gets a
                    // click handler from setintent.
                    if (visible[0]) {
                        actview1.setVisibility(View.VISIBLE);
                        acttxt1.setText(Actimglist.get(0).getTitle());
                        if (Actimglist.size() < 3) {
                            acttxt1.setVisibility(View.GONE);
                        }
                        // 图片加载器
                        imageLoader.displayImage(Actimglist.get(0).getImgurl(), actimg1, options, animateFirstListener);
                        setintent(actview1, Actimglist.get(0).getTitle(),
                                Actimglist.get(0).getUrl(),
                                Actimglist.get(0).getNewstype(), Actimglist.get(0).getImgurl());
                    } else {
                        actview1.setVisibility(View.GONE);
                    }
                    if (visible[1]) {
                        actview2.setVisibility(View.VISIBLE);
                        acttxt2.setText(Actimglist.get(1).getTitle());
                        if (Actimglist.size() < 3) {
                            acttxt2.setVisibility(View.GONE);
                        }
                        // 图片加载器
                        imageLoader.displayImage(Actimglist.get(1).getImgurl(), actimg2, options, animateFirstListener);
                        setintent(actview2, Actimglist.get(1).getTitle(),
                                Actimglist.get(1).getUrl(),
                                Actimglist.get(1).getNewstype(), Actimglist.get(1).getImgurl());
                    } else {
                        actview2.setVisibility(View.GONE);
                    }
                    if (visible[2]) {
                        actview3.setVisibility(View.VISIBLE);
                        acttxt3.setText(Actimglist.get(2).getTitle());
                        // 图片加载器
                        imageLoader.displayImage(Actimglist.get(2).getImgurl(), actimg3, options, animateFirstListener);
                        setintent(actview3, Actimglist.get(2).getTitle(),
                                Actimglist.get(2).getUrl(),
                                Actimglist.get(2).getNewstype(), Actimglist.get(2).getImgurl());
                    } else {
                        actview3.setVisibility(View.GONE);
                    }
                    if (visible[3]) {
                        actview4.setVisibility(View.VISIBLE);
                        acttxt4.setText(Actimglist.get(3).getTitle());
                        // 图片加载器
                        imageLoader.displayImage(Actimglist.get(3).getImgurl(), actimg4, options, animateFirstListener);
                        setintent(actview4, Actimglist.get(3).getTitle(),
                                Actimglist.get(3).getUrl(),
                                Actimglist.get(3).getNewstype(), Actimglist.get(3).getImgurl());
                    } else {
                        actview4.setVisibility(View.GONE);
                    }
                } else {
                    actview.setVisibility(View.GONE);
                }
                // 游戏区
                nm = nlist.get(3);
                gameimglist.clear();
                gameimglist.addAll(nm.getGameimg());
                if (gameimglist.size() == 0) {
                    gameview.setVisibility(View.GONE);
                } else {
                    // 图片加载器
                    imageLoader.displayImage(gameimglist.get(0).getGame(), game, options, animateFirstListener);
                    // Opens the game page with its URL, title, images and share image read from
                    // gameimglist when clicked, so a later reload changes what the same click
                    // opens.
                    game.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), Outurl_Activity.class);
                            intent.putExtra("url", gameimglist.get(0).getGameurl());
                            intent.putExtra("title", gameimglist.get(0).getTitle());
                            intent.putExtra("thumb", gameimglist.get(0).getGame());
                            intent.putExtra("shiyitu", gameimglist.get(0).getShiyitu());
                            intent.putExtra("fximg", gameimglist.get(0).getFximgurl());
                            startActivity(intent);
                        }
                    });
                    // 图片加载器
                    imageLoader.displayImage(gameimglist.get(0).getZhanji(), zhanji, options, animateFirstListener);
                    // Opens the record upload screen with the game's title and shiyitu value.
                    zhanji.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            Intent i = new Intent();
                            i.setClass(context, ZhanjiUpload.class);
                            i.putExtra("title", gameimglist.get(0).getTitle());
                            i.putExtra("shiyitu", gameimglist.get(0).getShiyitu());
                            startActivity(i);
                        }
                    });
                }
                // The adapter is set again on each render; the header views were attached in
                // findviewbyid.
                NewsListView.setAdapter(itemadapter);
                itemadapter.notifyDataSetChanged();
                if (!cacehe) {
                    refreshing.setVisibility(View.GONE);
                }
                onLoad();
                // The footer text goes back to the load-more prompt after every render, replacing
                // the no-more text a finished load-more may have left.
                NewsListView.setFooterText(context
                        .getString(R.string.load_more_click));
                NewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // With header views in the list, the id passed for a header row is -1 and
                        // for a data row it is the ItemAdapter id, which is the row's index in
                        // Newslist; that is why id, not position, picks the row.
                        if (id > -1) {
                            News_Model.news news = Newslist.get((int) id);
                            Intent intent = new Intent();
                            // Routing by norb: "news" with opentype "1" opens the article screen
                            // and any other opentype opens Tuji; "bbs" opens Hd_Content_Activity;
                            // "zhuanti" opens ZhuanTi with description as cname and url as catid;
                            // any other value opens Outurl_Activity.
                            if (news.getNorb().equals("news")) {
                                if (news.getOpentype().equals("1")) {
                                    intent.setClass(getActivity(), News_Content_Activity.class);
                                    intent.putExtra("newsid", news.getId());
                                    intent.putExtra("catid", news.getCatid());
                                    intent.putExtra("title", news.getTitle());
                                    intent.putExtra("thumb", news.getThumb());
                                    intent.putExtra("model", model);
                                    intent.putExtra("catname", cname);
                                    intent.putExtra("pubtime", news.getWytime());
                                    intent.putExtra("description", news.getDescription());
                                } else {
                                    intent.setClass(getActivity(), Tuji.class);
                                    intent.putExtra("newsid", news.getId());
                                    intent.putExtra("catid", news.getCatid());
                                    intent.putExtra("title", news.getTitle());
                                    intent.putExtra("thumb", news.getThumb());
                                    intent.putExtra("model", model);
                                    intent.putExtra("catname", cname);
                                    intent.putExtra("pubtime", news.getWytime());
                                    intent.putExtra("description", news.getDescription());
                                }

                            } else if (news.getNorb().equals("bbs")) {
                                intent.setClass(getActivity(), Hd_Content_Activity.class);
                                intent.putExtra("url", news.getUrl());
                                intent.putExtra("title", news.getTitle());
                                intent.putExtra("thumb", news.getThumb());
                            } else if (news.getNorb().equals("zhuanti")) {
                                intent.setClass(context, ZhuanTi.class);
                                intent.putExtra("cname", news.getDescription());
                                intent.putExtra("catid", news.getUrl());
                            } else {
                                intent.setClass(getActivity(), Outurl_Activity.class);
                                intent.putExtra("url", news.getUrl());
                                intent.putExtra("title", news.getTitle());
                                intent.putExtra("thumb", news.getThumb());
                                intent.putExtra("description", news.getDescription());
                            }
                            startActivity(intent);
                        }
                    }
                });
            } else {
                // Empty news section: the adapter is refreshed so a cleared list shows as empty,
                // and the indicators end.
                itemadapter.notifyDataSetChanged();
                onLoad();
            }
        } else {
            onLoad();
            Toast.makeText(context, context.getString(R.string.load_fail),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives one header activity slot its click: type "news" opens the article screen with url
     * passed as newsid and the current category id; type "outurl" opens the external page screen.
     * Any other type leaves the click without effect.
     */
    private void setintent(View iv, final String title, final String url,
                           final String type, final String thumb) {
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                if (type.equals("news")) {
                    i.setClass(context, News_Content_Activity.class);
                    i.putExtra("title", title);
                    i.putExtra("newsid", url);
                    i.putExtra("thumb", thumb);
                    i.putExtra("model", "news");
                    i.putExtra("catid", category_id);
                    startActivity(i);
                }
                if (type.equals("outurl")) {
                    i.setClass(context, Outurl_Content_Activity.class);
                    i.putExtra("title", title);
                    i.putExtra("url", url);
                    i.putExtra("thumb", thumb);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Requests the next page for pull-up loading. Example: after a refresh page is 1, so this asks
     * for page 2; if the request fails, page goes back to 1 and the next pull asks for page 2
     * again.
     */
    private void initMoreDate() {
        if (Util.isNetworkAvailable(getActivity())) {
            loadmoretxt.setText(R.string.load_more_waiting);
            loadmoreprogressbar.setVisibility(View.VISIBLE);
            page = page + 1;
            if (Newslist.size() > 0) {
                // The id of the current last row is sent with the request as the paging cursor.
                lastid = Newslist.get(Newslist.size() - 1).getId();
            }
            String url = MyConstants.Config.appc
                    + "index.php?m=content&c=index&a=lists&catid="
                    + category_id + "&os=android&page=" + page + "&lastid=" + lastid;
            fh.get(url, new AjaxCallBack<Object>() {
                @Override
                public void onSuccess(Object t) {
                    super.onSuccess(t);
                    // The reply is appended by addtolistview; no database write happens for later
                    // pages.
                    addtolistview(t.toString());
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    page--;
                    onLoad();
                    Toast.makeText(context, "网络通讯异常", Toast.LENGTH_LONG)
                            .show();
                }
            });
        } else {
            onLoad();
            Toast.makeText(context, "网络异常", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * More data uses the same JSON layout, but only index 1, the news list, is read. An empty page
     * sets the footer to the no-more text and leaves the list unchanged. A reply without that
     * section fails like a network error, so the same page is asked for again.
     */
    private void addtolistview(String morestr) {
        // Parse errors are not caught here; a reply with fewer than two sections is handled below.
        nlist = JsonUtils_News.parseJsonBackStr(morestr);
        if (nlist.size() < 2) {
            page--;
            onLoad();
            Toast.makeText(context, context.getString(R.string.load_fail), Toast.LENGTH_LONG).show();
            return;
        }
        nm = nlist.get(1);
        if (nm.getNews().size() == 0) {
            onLoad();
            NewsListView.setFooterText(context.getString(R.string.no_more));
        } else {
            // New rows go to the end of the shared list, so existing rows keep their positions and
            // ids.
            Newslist.addAll(nm.getNews());
            if (itemadapter != null) {
                itemadapter.notifyDataSetChanged();
            }
            loadmoretxt.setText(R.string.load_more);
            loadmoreprogressbar.setVisibility(View.GONE);
            onLoad();
        }
    }

    /**
     * Draws one row per Newslist entry; the list it holds is the fragment's own Newslist object,
     * passed in the constructor.
     */
    private class ItemAdapter extends BaseAdapter {
        private Context context = null;
        private List<News_Model.news> Newslist = new ArrayList<News_Model.news>();
        // 图片加载器
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        public ItemAdapter(Context context, List<News_Model.news> Newslist) {
            this.context = context;
            this.Newslist = Newslist;
        }

        @Override
        public int getCount() {
            return Newslist.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the row; callers that need the row read Newslist
            // themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which is what the item click listener uses to index
            // Newslist.
            return position;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            ViewHolder holder;
            News_Model.news item = Newslist.get(pos);
            if (view == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                view = layoutInflater.inflate(R.layout.news_listitem, parent, false);
                holder = new ViewHolder();
                holder.bottomlayout = (LinearLayout) view.findViewById(R.id.bottomlayout);
                holder.tgimg = (ImageView) view.findViewById(R.id.tgimg);
                holder.title = (TextView) view.findViewById(R.id.news_title);
                holder.desc = (TextView) view.findViewById(R.id.news_desc);
                holder.processtime = (TextView) view.findViewById(R.id.processtime);
                holder.taidu = (TextView) view.findViewById(R.id.taidu);
                holder.newsimg = (ImageView) view.findViewById(R.id.news_image);
                holder.newsclass = (TextView) view.findViewById(R.id.newsclass);
                holder.writer = (TextView) view.findViewById(R.id.writer);
                // Titles are set to size 15 on screens 480 px wide or less; this happens once,
                // when the view is inflated.
                if (MyConstants.Config.s_width <= 480) {
                    holder.title.setTextSize(15);
                }
                holder.imgslayout = (LinearLayout) view.findViewById(R.id.imgslayout);
                holder.img1 = (ImageView) view.findViewById(R.id.img1);
                holder.img2 = (ImageView) view.findViewById(R.id.img2);
                holder.img3 = (ImageView) view.findViewById(R.id.img3);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.title.setVisibility(View.VISIBLE);
            holder.newsimg.setVisibility(View.VISIBLE);
            holder.tgimg.setVisibility(View.VISIBLE);
            holder.imgslayout.setVisibility(View.VISIBLE);
            holder.bottomlayout.setVisibility(View.VISIBLE);
            holder.writer.setVisibility(View.VISIBLE);
            holder.title.setText(item.getTitle());
            //单行显示 or 多行显示
            //1 单图 2 多图 3 头图
            if (item.getNewstype().equals("1")) {
                holder.title.setSingleLine(false);
                holder.title.setMaxLines(2);
            } else {
                holder.title.setSingleLine(true);
            }
            holder.newsclass.setText(item.getNewsclass());
            holder.writer.setText(item.getPostername());
            holder.desc.setText(item.getDescription());
            holder.taidu.setText(item.getAtti() + "态度");
            holder.processtime.setText(item.getProcesstime());
            // Category "12" shows the attitude count except on "zhuanti" rows and hides the time;
            // every other category hides the attitude count and shows the time.
            if (category_id.equals("12")) {
                if (item.getNorb().equals("zhuanti")) {
                    holder.taidu.setVisibility(View.GONE);
                } else {
                    holder.taidu.setVisibility(View.VISIBLE);
                }
                holder.processtime.setVisibility(View.GONE);
            } else {
                holder.taidu.setVisibility(View.GONE);
                holder.processtime.setVisibility(View.VISIBLE);
            }
            // The label is hidden when empty or equal to "论坛"; every other label is shown in red
            // on the bordered background, and both branches below set the same style.
            if (item.getNewsclass().equals("") || item.getNewsclass().equals("论坛")) {
                holder.newsclass.setVisibility(View.GONE);
            } else {
                holder.newsclass.setVisibility(View.VISIBLE);
                if (item.getNewsclass().equals("独家") || item.getNewsclass().equals("微刊") || item.getNewsclass().equals("爆料") || item.getNewsclass().equals("抢楼")) {
                    holder.newsclass.setTextColor(Color.RED);
                    holder.newsclass.setBackgroundResource(R.drawable.shape_tv_border_news_class);
                } else {
                    holder.newsclass.setTextColor(Color.RED);
                    holder.newsclass.setBackgroundResource(R.drawable.shape_tv_border_news_class);
                }
            }
            // The poster name shows only on "bbs" rows, and "wailian" rows hide the whole bottom
            // bar.
            if (!item.getNorb().equals("bbs")) {
                holder.writer.setVisibility(View.GONE);
            }
            if (item.getNorb().equals("wailian")) {
                holder.bottomlayout.setVisibility(View.GONE);
            }
            // Type "1": single image on the side, hidden when the thumb string is empty, and the
            // title may wrap to two lines.
            if (item.getNewstype().equals("1")) {
                holder.tgimg.setVisibility(View.GONE);
                holder.imgslayout.setVisibility(View.GONE);
                if (item.getThumb().equals("")) {
                    holder.newsimg.setVisibility(View.GONE);
                } else {
                    holder.newsimg.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(item.getThumb(), holder.newsimg, options, animateFirstListener);
                }
            }
            if (item.getNewstype().equals("2")) {
                holder.newsimg.setVisibility(View.GONE);
                holder.tgimg.setVisibility(View.GONE);
                // imgs is split on a literal '|', and imgs[0] to imgs[2] are read. A missing entry
                // shows the empty-image stub.
                String[] imgs = item.getImgs().split("\\|");
                // Three equal images across the width minus 24 px, each 70% as tall as wide.
                // Example with 720 px: w = 696 / 3 = 232, h = (int) 162.4 = 162.
                int w = (MyConstants.Config.s_width - 24) / 3;
                int h = (int) (w * 0.7);
                ViewGroup.LayoutParams params = holder.img1.getLayoutParams();
                params.height = h;
                params.width = w;
                holder.img1.setLayoutParams(params);
                imageLoader.displayImage(imgs[0], holder.img1, options, animateFirstListener);
                params = holder.img2.getLayoutParams();
                params.height = h;
                params.width = w;
                holder.img2.setLayoutParams(params);
                imageLoader.displayImage(imgs.length > 1 ? imgs[1] : null, holder.img2, options, animateFirstListener);
                params = holder.img3.getLayoutParams();
                params.height = h;
                params.width = w;
                holder.img3.setLayoutParams(params);
                imageLoader.displayImage(imgs.length > 2 ? imgs[2] : null, holder.img3, options, animateFirstListener);
            }
            // Type "3": only a full-width banner image, the width minus 16 px, 20% as tall.
            // Example with 720 px: 704 x 140.
            if (item.getNewstype().equals("3")) {
                holder.title.setVisibility(View.GONE);
                holder.newsimg.setVisibility(View.GONE);
                holder.imgslayout.setVisibility(View.GONE);
                holder.bottomlayout.setVisibility(View.GONE);
                RelativeLayout.LayoutParams ztimgpara = (RelativeLayout.LayoutParams) holder.tgimg
                        .getLayoutParams();
                ztimgpara.width = MyConstants.Config.s_width - 16;
                ztimgpara.height = (int) ((MyConstants.Config.s_width - 16) * 0.2);
                holder.tgimg.setLayoutParams(ztimgpara);
                imageLoader.displayImage(item.getThumb(), holder.tgimg, options, animateFirstListener);
            }
            return view;
        }

        /**
         * Holds the row's views so recycled rows skip the findViewById lookups.
         */
        private class ViewHolder {
            public ImageView newsimg;
            public TextView newsclass, writer;
            public TextView title;
            public TextView desc;
            public TextView processtime, taidu;
            public LinearLayout bottomlayout;
            public LinearLayout imgslayout;
            public ImageView img1;
            public ImageView img2;
            public ImageView img3;
            public ImageView tgimg;
        }
    }

    /**
     * Serves the carousel pages built in puttolistview and gives each page a click that opens the
     * matching thumb.
     */
    class GuidePageAdapter extends PagerAdapter {
        private ArrayList<View> pageViews;
        private List<News_Model.thumb> mythumb;

        public GuidePageAdapter(List<News_Model.thumb> mythumb, ArrayList<View> pageViews) {
            this.mythumb = mythumb;
            this.pageViews = pageViews;
        }

        @Override
        public int getCount() {
            // Count is the number of pages, which is the number of thumbs plus the two looping
            // copies.
            return pageViews.size();

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(View view, int position, Object object) {
            // Removes the page that was instantiated for this position.
            View tv = pageViews.get(position);
            ((ViewPager) view).removeView(tv);
        }

        @Override
        public Object instantiateItem(View view, final int position) {
            // This is (position % size) - 1, so the page shifts back to its thumb index: with five
            // pages, page 2 opens thumb 1. The click handler reads the thumb from mythumb, the
            // thumbs these pages were built from (nlist is replaced by every later load).
            final int myarg = position % pageViews.size() - 1;
            View v = pageViews.get(position % pageViews.size());
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    if (mythumb.get(myarg).getNorb().equals("news")) {
                        if (mythumb.get(myarg).getOpentype().equals("1")) {
                            intent.setClass(getActivity(), News_Content_Activity.class);
                            intent.putExtra("newsid", mythumb.get(myarg).getId());
                            intent.putExtra("catid", mythumb.get(myarg).getCatid());
                            intent.putExtra("title", mythumb.get(myarg).getTitle());
                            intent.putExtra("thumb", mythumb.get(myarg).getThumb());
                            intent.putExtra("model", model);
                            intent.putExtra("catname", cname);
                            intent.putExtra("pubtime", mythumb.get(myarg).getWytime());
                            intent.putExtra("description", mythumb.get(myarg).getDescription());
                        } else {
                            intent.setClass(getActivity(), Tuji.class);
                            intent.putExtra("newsid", mythumb.get(myarg).getId());
                            intent.putExtra("catid", mythumb.get(myarg).getCatid());
                            intent.putExtra("title", mythumb.get(myarg).getTitle());
                            intent.putExtra("thumb", mythumb.get(myarg).getThumb());
                            intent.putExtra("model", model);
                            intent.putExtra("catname", cname);
                            intent.putExtra("pubtime", mythumb.get(myarg).getWytime());
                            intent.putExtra("description", mythumb.get(myarg).getDescription());
                        }

                    } else if (mythumb.get(myarg).getNorb().equals("bbs")) {
                        intent.setClass(getActivity(), Hd_Content_Activity.class);
                        intent.putExtra("url", mythumb.get(myarg).getUrl());
                        intent.putExtra("title", mythumb.get(myarg).getTitle());
                        intent.putExtra("thumb", mythumb.get(myarg).getThumb());
                    } else if (mythumb.get(myarg).getNorb().equals("zhuanti")) {
                        intent.setClass(context, ZhuanTi.class);
                        intent.putExtra("cname", mythumb.get(myarg).getTitle());
                        intent.putExtra("catid", mythumb.get(myarg).getUrl());
                    } else {
                        intent.setClass(getActivity(), Outurl_Activity.class);
                        intent.putExtra("url", mythumb.get(myarg).getUrl());
                        intent.putExtra("title", mythumb.get(myarg).getTitle());
                        intent.putExtra("thumb", mythumb.get(myarg).getThumb());
                        intent.putExtra("description", mythumb.get(myarg).getDescription());
                    }
                    getActivity().startActivity(intent);

                }
            });
            // addView throws when the page already has a parent; the exception is ignored so the
            // page is still returned.
            try {
                ((ViewPager) view).addView(v, 0);
            } catch (Exception e) {

            }
            // Returns the page view itself as the key object, which isViewFromObject compares by
            // identity.
            return pageViews.get(position % pageViews.size());
        }

        /**
         * No pager state is saved or restored; a recreated pager starts from the item set in
         * puttolistview.
         */
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {

        }

        @Override
        public void finishUpdate(View arg0) {

        }

    }

    /**
     * Keeps the carousel looping and the dots in step with the selected page.
     */
    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
        private List<News_Model.thumb> mythumb;
        private ViewPager imglistpager;

        public GuidePageChangeListener(List<News_Model.thumb> mythumb, ViewPager imglistpager) {
            this.mythumb = mythumb;
            this.imglistpager = imglistpager;
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            int newPosition = position;
            // The copies at both ends are swapped for their real pages without animation. Example
            // with 3 thumbs: selecting page 0 jumps to page 3, selecting page 4 jumps to page 1;
            // that jump selects the real page, which then updates the dots.
            if (position == 0) {
                newPosition = mythumb.size();
            } else if (position == mythumb.size() + 1) {
                newPosition = 1;
            }
            if (position != newPosition) {
                imglistpager.setCurrentItem(newPosition, false);
            } else {
                // A real page p maps to dot p - 1; example: page 2 focuses dot 1 and every other
                // dot is set to normal.
                position = newPosition;
                position--;
                for (int i = 0; i < imageViews.length; i++) {
                    imageViews[position].setBackgroundResource(R.drawable.shape_dot_focus);
                    if (position != i) {
                        imageViews[i].setBackgroundResource(R.drawable.shape_dot_normal);
                    }
                }
            }
        }
    }


    /**
     * Fades an image in over 500 ms only the first time its URI finishes loading in this process;
     * later displays of the same URI show at once.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        /**
         * Static, so the record is shared by every listener instance and grows by one entry per
         * new URI.
         */
        static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view,
                                      Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Clearing the shared row list means a recreated view's cached render starts from an empty
     * list, since cache mode does not clear it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (Newslist != null) {
            Newslist.clear();
        }
    }

    /**
     * Ends the analytics page started in onResume, using the same key.
     */
    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(getActivity(), "newslist" + category_id);
    }

    /**
     * Only delegates; setUserVisibleHint reads it right after updating the hint.
     */
    @Override
    public boolean getUserVisibleHint() {
        return super.getUserVisibleHint();
    }

    /**
     * Pull-to-refresh always fetches page 1, with no 120-second check; the centre spinner is
     * hidden because the list's own refresh header shows progress.
     */
    @Override
    public void onRefresh() {
        refreshing.setVisibility(View.GONE);
        initDate(category_id, true, "");
        if (category_id.equals("12")) {
            getztimg();
        }
    }

    /**
     * Asks for the corner image of category "12". The reply is JSON: show "1" displays imageurl
     * and sets a click by act, where "zhuanti" opens ZhuanTi with title and catid and "url" opens
     * the external page with url, title, imageurl and desc; any other show value hides the image.
     */
    private void getztimg() {
        String url = MyConstants.Config.appc + "ajnapi/adv/app_ttpf.php";
        fh.get(url, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                try {
                    final JSONObject json = new JSONObject(t.toString());
                    if (json.getString("show").equals("1")) {
                        ztimg.setVisibility(View.VISIBLE);
                        imageLoader.displayImage(json.getString("imageurl"), ztimg, options, animateFirstListener);
                        ztimg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The two act checks are in separate try blocks, so a missing key
                                // in the first does not stop the second from being tried.
                                try {
                                    if (json.getString("act").equals("zhuanti")) {
                                        Intent i = new Intent();
                                        i.setClass(context, ZhuanTi.class);
                                        i.putExtra("cname", json.getString("title"));
                                        i.putExtra("catid", json.getString("catid"));
                                        startActivity(i);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    if (json.getString("act").equals("url")) {
                                        Intent i = new Intent();
                                        i.setClass(getActivity(), Outurl_Activity.class);
                                        i.putExtra("url", json.getString("url"));
                                        i.putExtra("title", json.getString("title"));
                                        i.putExtra("thumb", json.getString("imageurl"));
                                        i.putExtra("description", json.getString("desc"));
                                        startActivity(i);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        ztimg.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // A failed request leaves the corner image as it was.
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
            }
        });
    }
}
