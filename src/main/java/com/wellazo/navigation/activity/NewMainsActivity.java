/*
 * Runs a vehicle navigation screen: a WebView page draws the map and calls back through the
 * contact bridge, while GPS fixes drive the route-following logic that speaks and shows turn
 * prompts. At start-up SynchThread downloads yard, route, keypoint, mark and alert data into the
 * string maps, and its SUCCESS message makes the handler start GpsService and InitThread to build
 * routes. beginNavi from the page sets the destination, and naviGoon arms navigation. Each
 * location fix then updates lon, lat and speed, and while isNavi is set it calls reDesignLine to
 * plan a route once per designRes cycle and changeLocation to track the vehicle along pointList.
 * Background threads report back only through handler messages, which run on the main thread.
 */
package com.wellazo.navigation.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.Point;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.wellazo.navigation.application.CrashHandler;
import com.wellazo.navigation.application.LocationApplication;
import com.wellazo.navigation.business.ConnectServer;
import com.wellazo.navigation.dialog.SweetAlertDialog;
import com.wellazo.navigation.map.MyPoint;
import com.wellazo.navigation.map.UcmapBusiness;
import com.wellazo.navigation.map.Utils;
import com.wellazo.navigation.service.GpsService;
import com.wellazo.navigation.util.ExitApplication;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all navigation state in fields. The static flags (isNavi, designRes, draw, isRight,
 * isInitEnd, pointList and the range settings) belong to the class rather than to one instance, so
 * they survive recreation of the activity and are shared with any code that references the class.
 */
@SuppressLint({ "HandlerLeak", "DefaultLocale", "JavascriptInterface",
		"ValidFragment", "SetJavaScriptEnabled" })
public class NewMainsActivity extends Activity implements
		SpeechSynthesizerListener {

	// 消息类型
	public static final int SUCCESS = 1;
	// Handler message codes; each value must stay distinct, because handleMessage dispatches on
	// msg.what alone.
	static final int FAIL = 2;
	static final int SUCCESS_TEST = 3;
	static final int SUCCESS_SFZC = 5;
	static final int INIT_ERROR = 6;
	static final int SUCCESS_SFGB = 10;
	static final int SUCCESS_NUMBER = 11;
	static final int FAIL_NUMBER = 12;
	static final int SUCCESS_QXDH = 13;
	static final int INITSUCCESS = 14;
	static final int INITFAIL = 15;
	static final int INITALLSUCCESS = 16;
	static final int INITALLFAIL = 17;
	// This code is posted by setAlias, but handleMessage has no case for it, so such a message
	// falls through the switch with no effect.
	private static final int MSG_SET_ALIAS = 1001;
	// Request code compared in onActivityResult; a result arriving under this code is handled like
	// the "cw" branch of code 10000, but only for RESULT_OK.
	final int REQUEST_ORDER = 10086;

	// Static flag for the double-back exit: true for two seconds after the first back press,
	// during which a second press exits.
	private static Boolean isExit = false; // 是否退出
	private static Timer tExit = null;
	// True while a route is being followed. onLocationChanged, changeLocation, reDesignLine and
	// isInNaviRegion all return early when it is false.
	public static boolean isNavi = false;
	public static boolean isMoveCenter = true;// 当前位置
	public static boolean isInitEnd = true;// 路线初始化是否完成
	// The active route. It is replaced by getLineByEndPoint and set to null by reDesignLine and
	// finishNavi, so readers must check it for null first.
	public static List<MyPoint> pointList; // 当前导航的路线
	// 配置参数
	public static int limitSpeed = 30; // 限速
	// Defaults for the static settings below; SynchThread overwrites each one only when the server
	// sends a nonzero value.
	public static int minRange = 30; // 路线范围
	public static int reDesignRange = 30; // 偏移程度
	public static int reDesignTime = 7; // 偏离时间
	public static boolean designRes = false; // 是否已规划路线
	public static boolean draw = false; // 是否绘制路线
	public static boolean isRight = false; // 是否有路
	// Raw GPS bearing from the last fix, converted into gpsIndex by UcmapBusiness.getDireShow.
	private float bear;
	public static boolean isForeground = false;

	// Records which prompts were already spoken for each route segment. Keys have the form
	// "first_second" (for example "3_4") and values collect markers such as "a|", "c|", "e|" or a
	// hundreds digit followed by "|". The map is recreated by each successful reDesignLine.
	private HashMap<String, String> tripMap;
	private HashMap<String, Integer> distanceMap;
	private LocationManager lm;
	private LocationProvider gpsProvider;
	private TextView dhxxTextView;
	public ProgressDialog _processBar;// 等待框
	public ImageView iv_map_pic, iv_loc_loading;
	public AnimationDrawable rocketAnimation;

	// Arguments to requestLocationUpdates: updates at most every 1000 ms and after 0.01 m of
	// movement.
	private static final long minTime = 1000;
	private static final float minDistance = 0.01f;
	private WebView web_test;
	private RelativeLayout dqtitle;
	float currentDegree = 0f;
	// Default server path, replaced in onCreate by the application's server IP plus project name
	// before any request is made.
	private String server_ip = "server.example/DHGL"; // 服务器IP
	private String mapip = "http://map.example/geoserver/QQCTU/wms";// 地图IP
	private String mapversion = "1.1.0";// 地图版本
	private String layers = "QQCTUGROUP"; // 地图图层
	private String bounds = "120.17348564800011,35.98915778800006,120.33513534400004,36.11214937300006"; // 范围
	private int gqdm = 1;
	private ProgressBar pg;
	// Formats coordinates to six decimals; for example 36.0053761 becomes "36.005376" before it is
	// parsed back for distance calculations.
	DecimalFormat df = new DecimalFormat("#.000000");
	private int dcdm;
	private MessageReceiver mMessageReceiver;// 广播
	public static final String MESSAGE_RECEIVED_ACTION = "com.wellazo.navigation.activity.NOTIFICATION_RECEIVED";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	private LocationApplication agentApp;
	// Set by isInNaviRegion when the vehicle is off the route; startDrawLine then adds a nearLine
	// pair from the vehicle to its nearest point on segment pl1-pl2.
	private boolean isDrawMinDancePointLine;// 是否要画最为点线
	private String cph = "鲁A12345";// 车牌号
	// Start index of the route segment nearest the vehicle, set by isInNaviRegion only while the
	// vehicle is within minRange; secondPoint is always firstPoint + 1.
	private int firstPoint;// 该点为起点\已过最近点
	private int secondPoint;// 该点尾终点
	private String NowTime;// 当前时间
	private String currDwbh = "Q2";// 当前堆位
	private boolean isNewActivity = false; // 是否打开了新的activity
	private String endName = "";// 终点名称
	private String endType = "";// 终点类型
	private int endId = -1;// 终点id
	private int shallLength = 1;// 起始编码
	private String carNum = "";// 车牌号
	private Double lon = 120.233567;// 经度
	private Double lat = 36.005376;// 纬度
	public float speedMi;// 米/秒速度
	private float speed = 0;// 公里速度
	// Heading sector from UcmapBusiness.getDireShow of the GPS bearing. It is compared with
	// segment headings from Utils.getFangxiangjiao and with alert headings, and it is sent to the
	// page as "driver".
	int gpsIndex = 5;
	int sensorIndex = 0;
	private int lineFxj = 0;// 堆位方向角
	private Point dwbhPointPO;
	// Countdown of off-route fixes before a replan. It restarts from reDesignTime whenever the
	// vehicle is back on the route or a route is planned.
	private int cxsj = reDesignTime;
	// Distance from the vehicle to the nearest route segment, as measured by
	// getMinTancePointInLine. It is -1 when the route has fewer than two points.
	private double departureRange = 0;// 偏离距离
	// Set to 10 by getLineByEndPoint when the planned route has exactly two points; reDesignLine
	// treats any value above 9 as having no route to plan.
	private int ghlxIndex = 0;// 规划路线的方式
	private int tsindex = 0;// 二三期选择结果
	// Server data keyed by a field of each row: dcxxMap by "id", dwxxMap by "mass_num", LkxxMap,
	// LxxxMap and DdyyMap by "id", QyfwMap by "qylx" and MarkMap by "markid". Every value is a
	// row's fields converted to strings.
	private HashMap<String, HashMap<String, String>> dcxxMap = new HashMap<String, HashMap<String, String>>();
	private HashMap<String, HashMap<String, String>> dwxxMap = new HashMap<String, HashMap<String, String>>();
	private HashMap<String, HashMap<String, String>> LkxxMap = new HashMap<String, HashMap<String, String>>();
	private HashMap<String, HashMap<String, String>> LxxxMap = new HashMap<String, HashMap<String, String>>();
	private HashMap<String, HashMap<String, String>> QyfwMap = new HashMap<String, HashMap<String, String>>();
	private HashMap<String, HashMap<String, String>> MarkMap = new HashMap<String, HashMap<String, String>>();
	private HashMap<String, HashMap<String, String>> DdyyMap = new HashMap<String, HashMap<String, String>>();

	// Last time in milliseconds that each alert id was spoken. SynchThread seeds every id with 0,
	// which counts as never played, and ids that are absent are skipped.
	HashMap<Integer, Long> nrtsMap = new HashMap<Integer, Long>();// 警戒点内容播报时间组
	private boolean isGPSOpened = false;// gps是否开启
	private int tts_count = 0;
	// Start and end indexes of the segment used for the off-route nearLine, set by isInNaviRegion
	// and reset to 0 after each plan.
	private int pl1 = 0;// 偏离区间
	private int pl2 = 0;

	// 港区范围
	private Double minLat = 35.98905162268215;// 最小纬度
	// Area bounds; changeLocation does nothing beyond recentring while the position lies outside
	// them. SynchThread replaces them with the range that Utils.getDcxxRange derives from the
	// downloaded yard data.
	private Double maxLat = 36.0384822934806550;// 最大纬度
	private Double minLon = 120.17340743243564;// 最小经度
	private Double maxLon = 120.2479739687487;// 最大经度

	// Counts fixes over the speed limit; every tenth one triggers a spoken warning and the count
	// restarts at 0.
	int overSpeedCount = 0;// 超速计数
	// Counts turn-around detections; the spoken turn-around prompt is repeated only after more
	// than 6 of them.
	int dtts = 0;
	// Extra points that popupWindow gives to Utils.reInitAllRoutes when routes are rebuilt.
	// finishNavi and an off-route replan clear it.
	private List<Integer> PointXhList = new ArrayList<Integer>();// 二三期选择后点的集合
	private int isTips = 0;

	private String naviPosition = "";// 前方导航位置
	private String naviCw = "";// 前方导航位置
	int index = 0;

	// Startup order matters. initCheck must pass before GPS or views are touched, and findView
	// must run before initData because initData configures web_test. SynchThread then fills the
	// maps that the handler's SUCCESS step and InitThread need.
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_map_main);

		// 添加到APP容器中
		ExitApplication.getInstance().addActivity(this);
		// 使屏幕一直亮着
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 初始化检查
		if (!initCheck()) {
			// initCheck has already shown a dialog whose button opens the settings screen, so the
			// activity closes without setting anything else up.
			this.finish();
			return;
		}
		// 打开GPS
		openGPS();

		/**
		 * 崩溃
		 */
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this);

		// 获取传过来的值
		agentApp = LocationApplication.getInstance();
		carNum = agentApp.getCarnum();
		// Yhid must be a decimal integer string; otherwise parseInt throws and onCreate fails.
		gqdm = Integer.parseInt(agentApp.getYhid());
		if (agentApp.getPhonenum() == null) {
			this.finish();
		}

		server_ip = agentApp.getServerip() + "/" + agentApp.getProjectname();

		NowTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System
				.currentTimeMillis()));
		// 默认
		if ("1".equals(agentApp.getYhid())) {
			// Yhid values 1, 2 and 3 each choose a starting coordinate that is used until the
			// first GPS fix; any other value keeps the field defaults.
			lon = 120.20334;
			lat = 36.023362;
		}
		if ("2".equals(agentApp.getYhid())) {
			lon = 120.190634;
			lat = 35.99431;
		}
		if ("3".equals(agentApp.getYhid())) {
			lon = 120.327070;
			lat = 36.093240;
		}

		findView();// 控件实例化
		initData();// 初始化信息
		// Runs on a background thread and reports back with SUCCESS or FAIL, after which the
		// handler starts the GPS service and builds routes.
		new SynchThread().start();// 同步数据
		initPrompt();
	}

	// Posts the load to web_test's message queue, so handler code, worker threads and bridge
	// callbacks can all run page scripts without touching the view directly.
	private void loadjavascript(final String data) {
		web_test.post(new Runnable() {
			@Override
			public void run() {
				web_test.loadUrl(data);
			}
		});
	}

	/**
	 * 转义为js字符串内容
	 */
	private static String jsString(String value) {
		StringBuilder sb = new StringBuilder(value.length() * 2);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * 初始控件
	 */
	private void findView() {
		// iv_map_pic and iv_loc_loading are looked up twice with the same ids, so the second
		// lookup has no extra effect.
		web_test = (WebView) findViewById(R.id.web_test);
		pg = (ProgressBar) findViewById(R.id.progressBar);
		dqtitle = (RelativeLayout) findViewById(R.id.rl_map_dhxx);
		iv_map_pic = (ImageView) findViewById(R.id.iv_map_pic);
		iv_loc_loading = (ImageView) findViewById(R.id.iv_loc_loading);
		dhxxTextView = (TextView) findViewById(R.id.dhxxTextView);
		iv_map_pic = (ImageView) findViewById(R.id.iv_map_pic);
		iv_loc_loading = (ImageView) findViewById(R.id.iv_loc_loading);
		// The loading drawable must be set as the background before it is cast to
		// AnimationDrawable, which showLoading and hideLoading start and stop.
		iv_loc_loading.setBackgroundResource(R.drawable.loading);
		rocketAnimation = (AnimationDrawable) iv_loc_loading.getBackground();
	}

	/**
	 * 初始化信息
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initData() {
		// JavaScript and DOM storage must be enabled for the offline map page, and file access
		// from file URLs lets that asset page load its neighbouring asset files.
		final WebSettings webSettings = web_test.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccessFromFileURLs(true);

		web_test.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// A progress of 100 can be reported more than once. The counter skips only the
				// second report: the first, third and later reports each send the map settings
				// again and start getBillNum.
				if (newProgress == 100) {
					index += 1;
					if (index == 2) {
						return;
					}
					// 网页加载完成
					pg.setVisibility(View.GONE);
					// 加载服务器和地图信息到js中
					loadjavascript("javascript:getMapIpAndQqdm('"
							+ server_ip + "','" + mapip + "','" + gqdm + "','"
							+ mapversion + "','" + layers + "','" + bounds
							+ "','" + agentApp.getCarnum() + "');");
					// A "cw" extra in the launching intent preselects a destination on the page
					// and centres the map on the default or last-known position.
					Intent intent = getIntent();
					if (intent != null) {
						String cw = intent.getStringExtra("cw");
						if (cw != null && cw.length() > 0) {
							loadjavascript("javascript:setMdd('" + jsString(cw) + "')");
							loadjavascript("javascript:moveCenter('" + lon
									+ "','" + lat + "')");
						}
					}
					new Thread() {
						public void run() {
							getBillNum();
						};
					}.start();

				} else {
					pg.setVisibility(View.VISIBLE);
					pg.setProgress(newProgress);
				}
			}

		});
		// 增加交互
		web_test.addJavascriptInterface(new Contact(), "contact");
		// 加载地图
		web_test.loadUrl("file:///android_asset/mobile/QQCToffline.html");
		// The bridge object is registered and loading starts before ViewClient is attached, so
		// every later link stays inside this WebView.
		web_test.setWebViewClient(new ViewClient());
	}

	/**
	 * 温馨提示
	 */
	private void initPrompt() {
		// Shows the usage tip only while the application reports getIsUse as false.
		boolean isUse = agentApp.getIsUse();
		if (!isUse) {
			new SweetAlertDialog(NewMainsActivity.this, 4)
					.setTitleText("提示")
					.setContentText(
							"   如果您在使用本软件过程中，出现地图无法正常使用的情况（如：地图无法拖动），可尝试以下解决方式："
									+ "保持手机联网状态，停留本界面，等待2分钟后，关闭并重新登录本软件。")
					.show();
		}
	}

	/**
	 * 更新路线
	 * 
	 * @param naviEndName
	 * @param naviEndType
	 * @param naviEndx
	 * @param naviEndy
	 * @param naviEndID
	 */
	public void getLine(String naviEndName, String naviEndType,
			double naviEndx, double naviEndy, int naviEndID) {

		// Defaults to the current position. A destination coordinate replaces it only when both x
		// and y are nonzero; with a zero coordinate, the current position must be known or the
		// call stops here.
		Point naviEndPoint = new Point(lon, lat);
		if (naviEndx != 0 && naviEndy != 0) {
			naviEndPoint = new Point(naviEndx, naviEndy);
		} else {
			if (lon == 0 && lat == 0) {
				Toast.makeText(this, "未获取到当前位置坐标", Toast.LENGTH_LONG).show();
				return;
			}
		}

		UcmapBusiness ucmap = new UcmapBusiness();
		// Yhid 0 is taken to mean there is no yard to route within.
		dcdm = Integer.parseInt(agentApp.getYhid());
		if (dcdm == 0) {
			Toast.makeText(this, "没有找到合适的路线", Toast.LENGTH_LONG).show();
			return;
		}

		// This local list hides the static pointList, so the preview route drawn by startLine is
		// not the one changeLocation tracks.
		List<MyPoint> pointList = null;
		try {
			pointList = Utils.getLine(this.dcxxMap, this.dwxxMap, this.LxxxMap,
					this.LkxxMap, this.MarkMap, naviEndPoint, naviEndName,
					naviEndType, naviEndID, dcdm, shallLength);
		} catch (Exception e) {
			// Messages ending in "!" get an extra toast naming the destination, and the raw
			// message toast is shown in every case.
			e.printStackTrace();
			if (e.getMessage() != null) {
				if (e.getMessage().endsWith("!")) {
					Toast.makeText(this,
							"获取" + naviEndName + "的线路异常：" + e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			}
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			pointList = null;
		}

		if (pointList != null) {
			startLine(pointList);
		}

	}

	/**
	 * 开始绘制最短路线
	 * 
	 * @param pointList
	 */
	public void startLine(List<MyPoint> pointList) {
		// Needs at least two points, because the nearLine runs from the first route point to the
		// nearest point on the first segment measured from the current position. The JSON is
		// passed to the page's startNavi as a single-quoted string.
		JSONArray mypointArray = new JSONArray();
		JSONObject mObject = new JSONObject();
		try {
			mObject.put("isDrawMinDancePointLine", false);

			// 设置偏离路线线
			LineString ls = new LineString(2, null);
			ls.setPoint(0, pointList.get(0).getPoint());
			ls.setPoint(1, pointList.get(1).getPoint());
			IPoint minPoint = Arithmetic.GetNearestPoint(lon, lat, ls);

			mObject.put("isDrawMinDancePointLine", false);
			JSONArray minPointArray = new JSONArray();
			JSONObject minObject;

			minObject = new JSONObject();
			minObject.put("zbjd", pointList.get(0).getPoint().getX());
			minObject.put("zbwd", pointList.get(0).getPoint().getY());
			minPointArray.put(minObject);

			minObject = new JSONObject();
			minObject.put("zbjd", minPoint.getX());
			minObject.put("zbwd", minPoint.getY());
			minPointArray.put(minObject);

			mObject.put("nearLine", minPointArray);

			// 组装路线
			for (int i = 0; i < pointList.size(); i++) {
				JSONObject pointObject = new JSONObject();
				pointObject.put("zbjd", pointList.get(i).getPoint().getX());
				pointObject.put("zbwd", pointList.get(i).getPoint().getY());
				pointObject.put("nodeName", pointList.get(i).getNodename());
				mypointArray.put(pointObject);
			}
			mObject.put("naviLine", mypointArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 绘制路线
		loadjavascript("javascript:startNavi('" + mObject.toString() + "');");
	}

	/**
	 * 开始绘制路线
	 */
	public void startDrawLine() {
		// Redraws the tracked route with its first vertex replaced by the current position, so the
		// drawn line starts at the vehicle; the nearLine is added only while off route.
		if (!isNavi)
			return;
		if (pointList == null)
			return;
		JSONArray mypointArray = new JSONArray();
		JSONObject mObject = new JSONObject();
		try {
			mObject.put("isDrawMinDancePointLine", isDrawMinDancePointLine);

			// 设置偏离路线线
			if (isDrawMinDancePointLine) {
				// pl1 and pl2 come from the last isInNaviRegion call that found the vehicle off
				// route, so they index the same pointList.
				LineString ls = new LineString(2, null);
				ls.setPoint(0, pointList.get(pl1).getPoint());
				ls.setPoint(1, pointList.get(pl2).getPoint());
				IPoint minPoint = Arithmetic.GetNearestPoint(lon, lat, ls);

				mObject.put("isDrawMinDancePointLine", isDrawMinDancePointLine);
				JSONArray minPointArray = new JSONArray();
				JSONObject minObject;

				minObject = new JSONObject();
				minObject.put("zbjd", lon);
				minObject.put("zbwd", lat);
				minPointArray.put(minObject);

				minObject = new JSONObject();
				minObject.put("zbjd", minPoint.getX());
				minObject.put("zbwd", minPoint.getY());
				minPointArray.put(minObject);

				mObject.put("nearLine", minPointArray);
			}

			// 组装路线
			for (int i = 0; i < pointList.size(); i++) {
				JSONObject pointObject = new JSONObject();
				if (i == 0) {
					pointObject.put("zbjd", lon);
					pointObject.put("zbwd", lat);
				} else {
					pointObject.put("zbjd", pointList.get(i).getPoint().getX());
					pointObject.put("zbwd", pointList.get(i).getPoint().getY());
				}
				pointObject.put("nodeName", pointList.get(i).getNodename());
				mypointArray.put(pointObject);
			}
			mObject.put("naviLine", mypointArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 绘制路线
		loadjavascript("javascript:startNavi('" + mObject.toString() + "');");
	}

	/**
	 * 绘制当前点位置
	 */
	public void drawGPSPoint() {
		// Sends the position and gpsIndex (as "driver") to the page's pointTo script, which is
		// called after every tracked fix.
		JSONObject mObject = new JSONObject();
		try {
			mObject.put("zbjd", lon);
			mObject.put("zbwd", lat);
			mObject.put("driver", gpsIndex);
		} catch (JSONException e) {
			Log.e("error", e.getMessage());
		}
		loadjavascript("javascript:pointTo('" + mObject.toString() + "');");
	}

	/**
	 * 异步消息处理
	 */
	final Handler handler = new Handler() {
		// Runs on the thread that created the activity, so worker threads post results here before
		// touching views, dialogs or the page.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sync finished: the background GPS service starts and routes are built from the
			// downloaded data.
			case SUCCESS:
				startService(new Intent(NewMainsActivity.this, GpsService.class));
				new InitThread().start();
				break;
			// A replan after leaving the route has finished rebuilding routes; navigation is
			// switched back on and a fresh plan is forced by clearing designRes before
			// reDesignLine(1).
			case INITSUCCESS:
				isNavi = true;
				designRes = false;
				isRight = false;
				speakMsg("正在为您重新规划路线");
				lineFxj = 0;
				reDesignLine(1);
				changeLocation();
				break;
			case INITFAIL:
				isNavi = false;// 初始化失败
				break;
			// Only success re-enables beginNavi. After INITALLFAIL, isInitEnd stays false until a
			// later InitThread succeeds.
			case INITALLSUCCESS:
				isInitEnd = true;// 初始化成功
				break;
			case INITALLFAIL:
				isNavi = false;
				break;
			case FAIL:
				showMsg2((String) msg.obj);
				break;
			case SUCCESS_TEST:
				test();
				break;
			case INIT_ERROR:
				showMsg2((String) msg.obj);
				break;
			// Replies to doSubmit: both outcomes close the progress dialog that doSubmit opened,
			// and failure also shows the server or exception message.
			case FAIL_NUMBER:
				_processBar.dismiss();
				showMsg2((String) msg.obj);
				break;
			case SUCCESS_NUMBER:
				_processBar.dismiss();
				break;
			// The page asked to leave (naviExit); the dialog that opens here sets currDwbh to the
			// exit and restarts navigation through SUCCESS_SFGB.
			case SUCCESS_SFZC:
				showDialog();// 出口确认完毕
				break;
			case SUCCESS_SFGB:
				changeDwbhSpinner(); // 重新规划路线
				break;
			case SUCCESS_QXDH:
				finishNavi();// 取消导航
				break;
			}
			// Each case runs once, and the base handleMessage is called afterwards for every
			// message.
			super.handleMessage(msg);
		};
	};

	/**
	 * 卫星状态监听
	 */
	GpsStatus.Listener listener = new GpsStatus.Listener() {
		// Reacts only to satellite status events and reads the GPS status; the values read are not
		// stored.
		@Override
		public void onGpsStatusChanged(int event) {
			if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
				GpsStatus gpsStatus = lm.getGpsStatus(null);
				gpsStatus.getMaxSatellites();
				gpsStatus.getSatellites().iterator();
			}
		}
	};

	/**
	 * 设置Alias
	 */
	private void setAlias() {
		String alias = agentApp.getCarnum();
		handler.sendMessage(handler.obtainMessage(MSG_SET_ALIAS, alias));
	}

	/**
	 * 异步发送消息
	 */
	public void sendMsg(Handler handler, int type) {
		// Both overloads fill a message from the handler's pool; the second also attaches obj,
		// which the FAIL, INIT_ERROR and FAIL_NUMBER cases read as a String.
		Message msg = handler.obtainMessage();
		msg.what = type;
		handler.sendMessage(msg);
	}

	/**
	 * 异步发送消息
	 */
	public void sendMsg(Handler handler, int type, Object obj) {
		Message msg = handler.obtainMessage();
		msg.what = type;
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	/**
	 * 提示消息是
	 */
	public void showMsg(String msg) {
		// Both buttons only close the dialog, so the choice has no effect.
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle("提示");
		dlg.setIcon(R.drawable.ic_launcher);
		dlg.setMessage(msg);
		// 是
		dlg.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		dlg.setNegativeButton("否", null);
		dlg.show();
	}

	/**
	 * 提示确定
	 */
	public void showMsg2(String msg) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle("提示");
		dlg.setIcon(R.drawable.ic_launcher);
		dlg.setMessage(msg);
		// 确定
		dlg.setNegativeButton("确定", null);
		dlg.show();
	}

	/**
	 * 提示二三期
	 */
	public void showMsg3(String msg) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle("提示");
		dlg.setIcon(R.drawable.ic_launcher);
		dlg.setMessage(msg);
		// Each button calls the page's setDjq with one of the two fixed area names; "取消" only
		// closes the dialog.
		dlg.setNegativeButton("二期待检区",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						loadjavascript("javascript:setDjq('二期待检区')");
					}
				});
		dlg.setNeutralButton("三期待检区", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				loadjavascript("javascript:setDjq('三期待检区')");
			}
		});
		dlg.setPositiveButton("取消", null);
		dlg.show();
	}

	/**
	 * 底部提示消息
	 */
	public void showMsg4(String msg) {
		int longer = Toast.LENGTH_SHORT;
		Toast.makeText(this, msg, longer).show();
	}

	/**
	 * 系统初始化检查
	 */
	private boolean initCheck() {
		// 网络是否连接
		if (!isConnect(this)) {
			// The dialog is shown and false is returned at once; finish runs only after the user
			// taps the button and the settings screen opens.
			new AlertDialog.Builder(this)
					.setTitle("网络错误")
					.setMessage("网络连接失败，请设置网络连接")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 跳转到设置中
									Intent i = new Intent(
											Settings.ACTION_WIRELESS_SETTINGS);
									startActivity(i);
									finish();
								}
							}).show();
			return false;
		}

		// gps是否开启
		if (!isOpenGps(this)) {
			// The GPS check runs only after the network check passes, so the user sees at most one
			// of the two dialogs.
			new AlertDialog.Builder(this)
					.setTitle("GPS未开启")
					.setMessage("GPS尚未开启，请打开GPS")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 跳转到设置中
									Intent i = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivity(i);
									finish();
								}
							}).show();
			return false;
		}
		return true;
	}

	/**
	 * 网络是否打开
	 */
	public static boolean isConnect(Context context) {
		// True only when an active network exists, reports isConnected and is in the CONNECTED
		// state. An exception shows a toast and returns false.
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			Toast.makeText(context, "检测网络畅通异常:" + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
		return false;
	}

	/**
	 * gps是否开启
	 */
	public static boolean isOpenGps(Context context) {
		// Checks only the GPS provider; network-based location does not count.
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = locationManager
				.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
		if (gps) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取调柜代码
	 */
	public int getDcdmByDwbh() {
		// "出口" uses the current position as the reference point; any other currDwbh uses vertex1
		// of its dwxxMap entry. A result of 0 means no usable yard, and the reason is both spoken
		// and shown.
		Point dwPoint = null;
		if (currDwbh.equals("出口")) {
			if (lon == 0) {
				speakMsg("正在定位，请稍候再试！");
				setDhxxText("正在定位，请稍候再试！");
				return 0;
			} else {
				dwPoint = new Point(lon, lat);
			}
		} else {
			HashMap<String, String> dwBean = dwxxMap.get(currDwbh);
			if (dwBean != null) {
				dwPoint = new Point(Double.parseDouble(dwBean.get("vertex1_long")),
						Double.parseDouble(dwBean.get("vertex1_latitude")));
			}
		}

		if (dwPoint == null) {
			String msg = "当前垛位(" + currDwbh + ")不存在！";
			speakMsg(msg);
			setDhxxText(msg);
			return 0;
		} else {
			UcmapBusiness ucmap = new UcmapBusiness();
			String dcdm = ucmap.getDcdm(dcxxMap, dwPoint);
			// For the exit, 0 means the vehicle is outside every yard, so no exit route is needed;
			// other targets only warn, and both return the parsed code.
			if (currDwbh.equals("出口") && Integer.parseInt(dcdm) == 0) {
				speakMsg("您不在堆场内，无需进行出口导航！");
				setDhxxText("您不在堆场内，无需进行出口导航！");
				return Integer.parseInt(dcdm);
			} else {
				if (Integer.parseInt(dcdm) == 0) {
					speakMsg("当前垛位不属于任何堆场，无法导航！");
					setDhxxText("当前垛位不属于任何堆场，无法导航！");
				}
			}
			return Integer.parseInt(dcdm);
		}
	}

	/**
	 * 获取调柜代码
	 */
	public int getDcdmByEnd() {
		Point dwPoint = null;
		// Point and mark destinations are looked up by endId in LkxxMap or MarkMap, where the
		// literal string "null" in a coordinate is read as 0. Field destinations use vertex1 of
		// dwxxMap[endName].
		if (endType.equals("point") || endType.equals("mark")) {
			if (lon == 0) {
				speakMsg("正在定位，请稍候再试！");
				setDhxxText("正在定位，请稍候再试！");
				return 0;
			} else {
				Double x = 0d;
				Double y = 0d;
				if (endType.equals("point")) {
					HashMap<String, String> dwBean = LkxxMap.get(endId + "");
					x = Double.parseDouble(dwBean.get("longitude").equals(
							"null") ? "0" : dwBean.get("longitude"));
					y = Double.parseDouble(dwBean.get("latitude").equals(
							"null") ? "0" : dwBean.get("latitude"));
				} else {
					HashMap<String, String> dwBean = MarkMap.get(endId + "");
					x = Double.parseDouble(dwBean.get("longitude").equals(
							"null") ? "0" : dwBean.get("longitude"));
					y = Double.parseDouble(dwBean.get("latitude").equals(
							"null") ? "0" : dwBean.get("latitude"));
				}
				dwPoint = new Point(x, y);
			}
		} else {
			HashMap<String, String> dwBean = dwxxMap.get(endName);
			if (dwBean != null) {
				dwPoint = new Point(Double.parseDouble(dwBean.get("vertex1_long")),
						Double.parseDouble(dwBean.get("vertex1_latitude")));
			}
		}

		if (dwPoint == null) {
			String msg = "当前箱区(" + endName + ")不存在！";
			speakMsg(msg);
			setDhxxText(msg);
			return 0;
		} else {
			UcmapBusiness ucmap = new UcmapBusiness();
			String dcdm = ucmap.getDcdm(dcxxMap, dwPoint);

			if (Integer.parseInt(dcdm) == 0) {
				speakMsg("当前箱区不属于任何场区，无法导航！");
				setDhxxText("当前箱区不属于任何场区，无法导航！");
			}

			return Integer.parseInt(dcdm);
		}
	}

	/**
	 * 自动导航
	 */
	private void autoNavi() {
		// Removing any pending runnable first keeps at most one delayed SUCCESS_TEST scheduled,
		// five seconds ahead.
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, 5 * 1000);
	}

	/**
	 * 测试
	 */
	private void test() {
		// Adds 1 to speed on each call and runs one replan and tracking step, using whatever
		// position is current.
		speed = speed + 1;
		Toast.makeText(this, "" + speed, Toast.LENGTH_SHORT).show();
		reDesignLine(0);
		changeLocation();
	}

	/**
	 * 运行中重新规划路线
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			sendMsg(handler, SUCCESS_TEST);
		}
	};

	/**
	 * 重新规划路线
	 */
	private void changeDwbhSpinner() {
		// 重新规划路线
		dcdm = Integer.parseInt(agentApp.getYhid());
		// Yhid 0 leaves navigation off; any other value arms it through naviGoon.
		if (dcdm == 0) {
			return;
		}
		naviGoon();
	}

	/**
	 * 开始导航并显示定位提示
	 */
	private void naviGoon() {
		// Arms navigation without planning: designRes is cleared, so the next GPS fix hides the
		// loading animation and runs reDesignLine(0).
		dqtitle.setVisibility(View.VISIBLE);
		showLoading();// 界面显示缓冲图
		isNavi = true;
		isMoveCenter = true;
		loadjavascript("javascript:changeNaviText(0)");
		designRes = false;
		setDhxxText("正在定位，请行驶至开阔地带");
	}

	/**
	 * 显示加载
	 */
	private void showLoading() {
		iv_map_pic.setVisibility(View.GONE);
		iv_loc_loading.setVisibility(View.VISIBLE);
		rocketAnimation.start();
	}

	/**
	 * 隐藏加载
	 */
	public void hideLoading() {
		iv_map_pic.setVisibility(View.VISIBLE);
		iv_loc_loading.setVisibility(View.GONE);
		rocketAnimation.stop();
	}

	/**
	 * 语音播报
	 * 
	 * @param msg
	 */
	private void speakMsg(String msg) {
		// Speaks through the synthesizer held by the application object, so the same engine serves
		// this screen and the page's SpeakMsg.
		agentApp.getmSpeechSynthesizer().speak(msg);
	}

	/**
	 * 设置导航信息文本
	 * 
	 * @param msg
	 */
	public void setDhxxText(String msg) {
		dhxxTextView.setText(msg);
	}

	/**
	 * 开启GPS
	 */
	public void openGPS() {
		// closeGPS runs first so that repeated calls, such as the one after permission is granted,
		// never leave two registrations of locationListener.
		closeGPS();
		// The permission request runs only when both fine and coarse location are denied;
		// onRequestPermissionsResult answers code 100 by calling openGPS again.
		if (Build.VERSION.SDK_INT >= 23) {// android 6.0之后开启权限
			if (ContextCompat.checkSelfPermission(NewMainsActivity.this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(NewMainsActivity.this,
							Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// 申请权限，授予后由onRequestPermissionsResult再开启GPS
				requestPermissions(new String[] {
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION }, 100);
				return;
			}
		}

		// Registration happens only here, and isGPSOpened records it so closeGPS knows there is a
		// listener to remove.
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		gpsProvider = lm.getProvider(LocationManager.GPS_PROVIDER);
		lm.requestLocationUpdates(gpsProvider.getName(), minTime, minDistance,
				locationListener);
		isGPSOpened = true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked, which is fine location in the order the request uses.
		if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openGPS();
		}
	}

	/**
	 * 关闭GPS
	 */
	public void closeGPS() {
		// removeUpdates runs only after a successful registration; the flag is cleared either way.
		if (isGPSOpened) {
			lm.removeUpdates(locationListener);
		}
		isGPSOpened = false;
	}

	@Override
	protected void onDestroy() {
		// Frees the downloaded maps and stops location updates; the static route fields are left
		// as they are.
		super.onDestroy();
		// 清空集合
		this.dcxxMap.clear();
		this.dwxxMap.clear();
		this.LkxxMap.clear();
		this.LxxxMap.clear();
		this.QyfwMap.clear();
		this.DdyyMap.clear();

		// 关闭GPS
		closeGPS();
	}

	private void changeLocation() {
		// isRight is set only by getLineByEndPoint once a route exists, so tracking starts only
		// after a successful plan.
		if (!isNavi || !isRight) {
			return;
		}

		if (isMoveCenter) {
			loadjavascript("javascript:moveCenter('" + lon + "','" + lat + "')");
		}

		// 设置相关数据
		isDrawMinDancePointLine = false;

		// 判断经纬度，超出范围--进不绘制路线
		if (lon > minLon && lon < maxLon && lat > minLat && lat < maxLat) {
			// 设置超速中
			int limitSpeed = getLimitSpeed();// 当前限速
			// The over-speed flag is cleared on every in-area fix and set again only while speed
			// exceeds a known limit; getLimitSpeed returns -1 when no limit applies.
			agentApp.setOverSpeed(false);
			loadjavascript("javascript:setSpeed('" + (int) speed + "')");
			if (speed > limitSpeed && limitSpeed != -1) {// 超速
				agentApp.setOverSpeed(true);
				overSpeedCount = overSpeedCount + 1;
				if (overSpeedCount >= 10) {
					String sd = "您已超速,限速" + limitSpeed;
					speakMsg(sd);
					setDhxxText(sd);
					changeTurnPic(sd);
					overSpeedCount = 0;
				}
			}

			// Result 0 means off route, 1 means on the route with firstPoint and secondPoint
			// updated, and -1 (no route or a single point) skips both branches but still redraws.
			int flag = isInNaviRegion();// 当前路线范围
			if (flag == 0) {// 偏离路线
				isDrawMinDancePointLine = true;
				String msg = "偏离路线(偏离:" + (int) departureRange + "时间:" + cxsj
						+ ")";
				setDhxxText(msg);
				changeTurnPic(msg);

				// The countdown moves only while the offset also exceeds reDesignRange. With
				// reDesignTime 7, seven such fixes, about seven seconds at the one-second update
				// rate, bring cxsj to 0 and start a replan.
				if (departureRange > reDesignRange) {
					cxsj = cxsj - 1;
				}
				if (departureRange > reDesignRange && cxsj == 0) {
					Point tempPoint = new Point(lon, lat);
					UcmapBusiness ucmap = new UcmapBusiness();
					// A replan after leaving the route drops any extra points chosen in
					// popupWindow before reInitThread rebuilds routes; returning here skips
					// drawing until the replan finishes.
					PointXhList.clear();
					// 重新规划路线
					new reInitThread().start();
					return;
				} else {
					setDhxxText(msg);
					changeTurnPic(msg);
				}
			} else if (flag == 1) {// 在路线上
				cxsj = reDesignTime;
				// Distance to the end of the current segment. Values above 11 have 10 taken off,
				// so 35 becomes 25 and 11 stays 11; this adjusted value drives the "keep straight"
				// prompt below 25.
				double juli = Utils.getDistance(
						new Point(new Double(df.format(lon)).doubleValue(),
								new Double(df.format(lat)).doubleValue()),
						pointList.get(secondPoint).getPoint());
				if (juli > 11) {
					juli = juli - 10;
				}

				// 大车调头提示
				int hxj = Utils.getFangxiangjiao(pointList.get(firstPoint)
						.getPoint(), pointList.get(secondPoint).getPoint());// 当前线段方向角
				// A turn-around is detected when both headings are known and the sector difference
				// is exactly 4; the text and icon update on every such fix, and speech waits for
				// the seventh detection.
				if (gpsIndex > 0 && hxj > 0) {
					int yzhcj = Math.abs(gpsIndex - hxj);// 车的夹角-线的夹角
					dtts = dtts + 1;
					if (yzhcj == 4) {// 车应该调头
						String msg = "港区内请在前方路口调头！";
						setDhxxText(msg);
						changeTurnPic("掉头");
						if (draw) {
							startDrawLine();// 绘制路线
						}
						drawGPSPoint();// 绘制当前GPS所在点
						if (dtts > 6) {
							dtts = 0;
							speakMsg(msg);
						}
					}
				}

				// Alert points are checked only on every tenth on-route fix with a known heading.
				if (gpsIndex > 0 && hxj > 0) {
					int yzhcj = Math.abs(gpsIndex - hxj);// 车的夹角-线的夹角
					tts_count = tts_count + 1;
					if (tts_count == 10) {
						if (DdyyMap.size() > 0) {
							Set<String> keys = DdyyMap.keySet();
							Iterator<String> it = keys.iterator();
							while (it.hasNext()) {
								String key = it.next();
								HashMap<String, String> duideyy = DdyyMap
										.get(key);
								// An alert id missing from nrtsMap is skipped, and one spoken
								// within the last 24 hours (86,400,000 ms) is skipped as well.
								int dzid = Integer.parseInt(duideyy.get("id"));
								if (nrtsMap.containsKey(dzid)) {
									// 如果播放一天内不播
									long played = nrtsMap.get(dzid);
									if (System.currentTimeMillis() - played < 24 * 60 * 60 * 1000) {
										continue;
									}
								} else {
									continue;
								}

								double bj = Double
										.parseDouble(duideyy.get("bj"));
								String nrts = duideyy.get("nrts");
								String dxflag = duideyy.get("dxflag");
								int yyfxj = Integer.parseInt(duideyy.get("yyfxj"));
								Point naviPointPO = new Point(lon, lat);
								Point duiTiaoPointPO = new Point(new Double(
										df.format(Double.parseDouble(duideyy
												.get("jd")))), new Double(
										df.format(Double.parseDouble(duideyy
												.get("wd")))));
								// An alert fires when the vehicle is within the bj distance and
								// its heading is within one sector of yyfxj, or differs by exactly
								// 7. The time is recorded before speaking so the alert is not
								// repeated for a day.
								double distance = Utils.getDistance(
										naviPointPO, duiTiaoPointPO);
								if (distance < bj) {
									if (Math.abs(gpsIndex - yyfxj) < 2
											|| Math.abs(gpsIndex - yyfxj) == 7) {
										// 设置播报时间
										nrtsMap.put(dzid, System
												.currentTimeMillis());
										speakMsg(nrts);

										// A dxflag of "1" ends navigation on this alert and
										// returns at once, so nothing else in this fix is drawn.
										if ("1".equals(dxflag)) {// 是否导航结束
											finishNavi();
											Toast.makeText(this, nrts,
													Toast.LENGTH_SHORT).show();
											return;
										}
									}
								}
							}
						}
						tts_count = 0;
					}
				}

				// 获取下一拐点
				MyPoint myPoint = pointList.get(firstPoint);
				// Each route point carries the index and text of the next turn; -1 means no
				// further turn, so the last point is used with the arrival text.
				int newZwIndex = myPoint.getZwIndex();// 下一个拐点序号
				String newZwStr = myPoint.getZwStr();

				if (newZwIndex == -1) {
					newZwIndex = pointList.size() - 1;
					newZwStr = "到达终点";
				}

				isMoveCenter = true;// 显示拐点信息
				double distance = Utils.getDistance(
						new Point(new Double(df.format(lon)).doubleValue(),
								new Double(df.format(lat)).doubleValue()),
						pointList.get(newZwIndex).getPoint());// 计算下一个拐点距离

				// Same adjustment as above: more than 11 units to the turn counts as 10 fewer.
				if (distance > 11) {
					distance = distance - 10;
				}

				// 扣除两秒行驶距离后的剩余距离
				double remain = distance - speedMi * 2;
				// Removes two seconds of travel at the current speed. For example, a distance of
				// 80 at 10 m/s leaves 60, and a result of zero or less becomes 1.
				if (remain <= 0) {
					remain = 1;
				}

				int fiveTimeSpeed = (int) remain;
				String msg = "前方" + fiveTimeSpeed + "米后" + newZwStr;
				String msg2 = "前方" + fiveTimeSpeed + "米后" + newZwStr;
				changeTurnPic(newZwStr);

				// Hundreds bucket of the turn distance: 250 gives 2, so the prompt is "前方200米…",
				// spoken once per segment because the digit marker "2|" is stored under the
				// segment key.
				int a = (int) Math.floor(distance / 100);
				// When the next point is the turn itself, prompts come in stages: hundreds buckets
				// while 100 or more away, "c|" for the 50-to-100 band, and "e|" for the turn text
				// under 40. Reaching under 50 on the final segment ends navigation instead.
				if (firstPoint + 1 == newZwIndex) {// 下一点即为拐点
					if (a == 0) {// 小于100米时播报
						if (distance > 50 && distance < 100) {
							// Each marker is appended to the segment's record the first time it is
							// spoken, so later fixes on the same segment stay silent for that
							// stage.
							if (tripMap.containsKey(firstPoint + "_"
									+ secondPoint)) {
								String bfjl = tripMap.get(firstPoint + "_"
										+ secondPoint);
								if (bfjl.indexOf("c|") == -1) {
									String msg3 = "前方50米后" + newZwStr;
									String msg4 = "前方50米后" + newZwStr;
									tripMap.put(firstPoint + "_" + secondPoint,
											bfjl + "c|");
									speakMsg(msg3);
									setDhxxText(msg4);
									changeTurnPic(newZwStr);
								}
							} else {
								tripMap.put(firstPoint + "_" + secondPoint,
										"c|");
								String msg3 = "前方50米后" + newZwStr;
								String msg4 = "前方50米后" + newZwStr;
								speakMsg(msg3);
								setDhxxText(msg4);
								changeTurnPic(newZwStr);
							}
						}
						// Arrival applies only when the current segment ends at the last route
						// point; finishNavi runs before the announcement and the method returns
						// without redrawing.
						if (distance < 50 && secondPoint == pointList.size() - 1) {// 目的点
							finishNavi();
							speakMsg("到达终点附近本次导航结束");
							setDhxxText("到达终点附近本次导航结束");
							changeTurnPic("到达终点附近本次导航结束");
							return;
						} else if (distance < 40) {
							if (tripMap.containsKey(firstPoint + "_"
									+ secondPoint)) {
								String bfjl = tripMap.get(firstPoint + "_"
										+ secondPoint);
								if (bfjl.indexOf("e|") == -1) {
									String msg3 = "" + newZwStr;
									String msg4 = "" + newZwStr;
									tripMap.put(firstPoint + "_" + secondPoint,
											bfjl + "e|");
									speakMsg(msg3);
									setDhxxText(msg4);
									changeTurnPic(newZwStr);
								}
							} else {
								tripMap.put(firstPoint + "_" + secondPoint,
										"e|");
								String msg3 = "" + newZwStr;
								String msg4 = "" + newZwStr;
								speakMsg(msg3);
								setDhxxText(msg4);
								changeTurnPic(newZwStr);
							}
						}
					} else {
						// Hundreds prompts for distances of 100 or more; each bucket is spoken at
						// most once per segment.
						if (tripMap.containsKey(firstPoint + "_" + secondPoint)) {
							String bfjl = tripMap.get(firstPoint + "_"
									+ secondPoint);
							if (bfjl.indexOf(a + "|") == -1) {
								String msg3 = "前方" + a * 100 + "米后" + newZwStr;
								String msg4 = "前方" + a * 100 + "米后" + newZwStr;
								tripMap.put(firstPoint + "_" + secondPoint,
										bfjl + a + "|");
								speakMsg(msg3);
								setDhxxText(msg4);
								changeTurnPic(newZwStr);
							}
						} else {
							tripMap.put(firstPoint + "_" + secondPoint, a + "|");
							String msg3 = "前方" + a * 100 + "米后" + newZwStr;
							String msg4 = "前方" + a * 100 + "米后" + newZwStr;
							speakMsg(msg3);
							setDhxxText(msg4);
							changeTurnPic(newZwStr);
						}
					}
				} else {
					// On segments that do not end at the turn, "a|" limits the distance prompt to
					// once per segment. The text uses the hundreds bucket above 100 remaining, the
					// 50 text above 50, and otherwise the default text with the remaining
					// distance.
					if (tripMap.containsKey(firstPoint + "_" + secondPoint)) {
						// 已经播报过的数据
						String bfjl = tripMap.get(firstPoint + "_"
								+ secondPoint);
						if (bfjl.indexOf("a|") == -1) {
							if (remain > 100) {
								msg = "前方" + a * 100 + "米后" + newZwStr;
							} else if (remain > 50) {
								msg = "前方50米后" + newZwStr;
							}
							tripMap.put(firstPoint + "_" + secondPoint, bfjl
									+ "a|");
							speakMsg(msg);
							setDhxxText(msg);
							changeTurnPic(newZwStr);
						}
						// The "b|" check reads the record from before "a|" was added on this fix,
						// and the put below stores that older record plus "b|".
						if (juli < 25) {// 距离当前拐点25米内
							if (bfjl.indexOf("b|") == -1) {
								tripMap.put(firstPoint + "_" + secondPoint,
										bfjl + "b|");
								speakMsg("请保持直行");
								setDhxxText("请保持直行");
								changeTurnPic("直行");
							}
						}
					} else {
						tripMap.put(firstPoint + "_" + secondPoint, "a|");
						if (remain > 100) {
							msg = "前方" + a * 100 + "米后" + newZwStr;
						} else if (remain > 50) {
							msg = "前方50米后" + newZwStr;
						}
						speakMsg(msg);
						setDhxxText(msg);
						changeTurnPic(newZwStr);
					}

				}
			}

			// Redrawing the route depends on draw, which only a successful plan sets; the vehicle
			// marker is sent on every in-area fix.
			if (draw) {
				startDrawLine();// 绘制路线
			}
			drawGPSPoint();// 绘制当前GPS所在点
		}
	}

	/**
	 * 判断当前点是否在导航区域
	 * 
	 * @return
	 */
	public int isInNaviRegion() {
		// Resets the offset and flag first, so an early -1 return leaves departureRange at 0 and
		// no nearLine is drawn.
		departureRange = 0;// 偏离路线距离
		isDrawMinDancePointLine = false;// 不绘制交点线
		if (isNavi == false)
			return -1;
		int index = getMinTancePointInLine();// 获取距离当前点最短的线
		if (index == -1)
			return -1;
		// A single-point route has no segment to follow.
		if (pointList.size() == 1) {
			return -1;// 只有一个点时
		}

		// Inside minRange the nearest segment becomes the current one; outside it the segment is
		// remembered only for drawing the nearLine, and firstPoint and secondPoint keep their last
		// on-route values.
		if (departureRange < minRange) {
			firstPoint = index;
			secondPoint = index + 1;
			return 1;// 在导航区域内
		} else {
			isDrawMinDancePointLine = true;
			pl1 = index;
			pl2 = index + 1;
			return 0;// 不在导航区域
		}
	}

	/**
	 * 获取距离当前点最短的线段
	 * 
	 * @return
	 */
	private int getMinTancePointInLine() {
		// Scans every segment of pointList for the one nearest the current position. A route with
		// fewer than two points returns -1 with distance -1.
		double distance = -1;
		int index = -1;
		Point currentPoint = new Point(lon, lat);
		int size = pointList.size();
		Point tan = null;
		for (int i = 0; i < size; i++) {
			if (i < size - 1) {
				Point point = pointList.get(i).getPoint();
				Point point2 = pointList.get(i + 1).getPoint();
				LineString ls = new LineString(2, null);
				ls.setPoint(0, point);
				ls.setPoint(1, point2);
				// Segments for which GetNearestPoint returns null are skipped, and if segment 0 is
				// skipped, distance may still be -1 when later segments are compared.
				IPoint ptT = Arithmetic.GetNearestPoint(currentPoint.getX(),
						currentPoint.getY(), ls);
				if (ptT != null) {
					tan = new Point(ptT.getX(), ptT.getY());
					double b = Arithmetic.getDistance(currentPoint.getX(),
							currentPoint.getY(), tan.getX(), tan.getY());
					if (i == 0) {
						distance = b;
						index = i;
					} else {
						// Ties go to the later segment: with distances 5, 3 and 3, the index ends
						// at 2.
						distance = Math.min(distance, b);
						if (distance == b) {
							index = i;
						}
					}
				}
			}
		}
		departureRange = distance;
		return index;
	}

	/**
	 * 获取堆场限速
	 * 
	 * @return
	 */
	public int getLimitSpeed() {
		// This local value hides the static limitSpeed. The result is -1 when the position is in
		// no yard or Utils.getLimitSpeed throws, and changeLocation ignores -1.
		int limitSpeed = -1;// 当前点的偏移限速
		Point currentPoint = new Point(lon, lat);
		UcmapBusiness ucmap = new UcmapBusiness();
		String gps_dcdm = ucmap.getDcdm(dcxxMap, currentPoint);// 获取GPS调柜代码
		int dcdm = Integer.parseInt(gps_dcdm);// 调柜代码
		if (dcdm == 0)
			return -1;

		try {
			limitSpeed = Utils.getLimitSpeed(LxxxMap, LkxxMap, dcdm,
					currentPoint, minRange);
		} catch (Exception e) {
			limitSpeed = -1;
		}
		return limitSpeed;
	}

	/**
	 * 当前路线上是否有点
	 * 
	 * @return
	 */
	public boolean isContaintLine() {
		// Yhid 0 and any exception from Utils.isContaintLine both give false.
		Point currentPoint = new Point(lon, lat);
		UcmapBusiness ucmap = new UcmapBusiness();
		int dcdm = Integer.parseInt(agentApp.getYhid());
		if (dcdm == 0)
			return false;
		try {
			boolean res = Utils.isContaintLine(LxxxMap, LkxxMap, dcdm,
					currentPoint, minRange);
			return res;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 出口导航确认
	 */
	protected void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				NewMainsActivity.this);
		builder.setMessage("确认已装车完毕并进行出口导航吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(
							android.content.DialogInterface dialog, int which) {
						dialog.dismiss();
						// Confirming sets the target to the exit and restarts navigation through
						// SUCCESS_SFGB and changeDwbhSpinner.
						currDwbh = "出口";
						sendMsg(handler, SUCCESS_SFGB);
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(
							android.content.DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * 定位返回
	 */
	private LocationListener locationListener = new LocationListener() {
		// Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		// Provider被enable时触发此函数，比如GPS被打开
		@Override
		public void onProviderEnabled(String provider) {
		}

		// Provider被disable时触发此函数，比如GPS被关闭
		@Override
		public void onProviderDisabled(String provider) {
		}

		// 当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发
		@Override
		public void onLocationChanged(Location location) {
			// Coordinates are rounded to six decimals before being stored, so lon and lat compare
			// the same wherever they are used.
			DecimalFormat df = new DecimalFormat("#.000000");
			lat = Double.parseDouble(df.format(location.getLatitude()));// 纬度
			lon = Double.parseDouble(df.format(location.getLongitude()));// 经度
			// getSpeed is in metres per second; multiplying by 3.6 gives km/h, so 5 m/s becomes 18
			// km/h.
			speed = location.getSpeed() * 3.6f;// 转换为公里/小时

			// The map follows the vehicle on every fix while isMoveCenter is set, even when not
			// navigating; the page's changeCenterPara clears it when the user pans.
			if (lon > 0 && lat > 0 && isMoveCenter) {
				loadjavascript("javascript:moveCenter('" + String.valueOf(lon)
						+ "','" + String.valueOf(lat) + "','1')");
			}
			// The position and speed are copied into the application object on every fix, whether
			// or not navigation is active.
			agentApp.setLatitudeWGS(lat);//维度
			agentApp.setLongitudeWGS(lon);//经度
			agentApp.setSpeed(speed);//速度

			speedMi = location.getSpeed();// 米/秒速度
			bear = location.getBearing();// 旋转角度
			gpsIndex = UcmapBusiness.getDireShow(bear);// 方向角

			// The rest of the fix is spent on navigation, so it returns here while isNavi is
			// false.
			if (!isNavi) {
				return;
			}
			// The loading animation runs only between naviGoon and the first fix, so this
			// announcement is made once per navigation start.
			if (rocketAnimation != null && rocketAnimation.isRunning()) { // 消失动画
				hideLoading();
				speakMsg("正在为您规划行驶路线");
				setDhxxText("正在为您规划行驶路线");
			}

			// 重新规划堆场
			lineFxj = 0;
			// reDesignLine returns at once while designRes is true, so a route is planned only
			// once per navigation cycle and changeLocation then tracks it.
			reDesignLine(0);

			// 判断经纬度，超出范围--进不绘制路线
			changeLocation();
		}
	};

	// Plans a route to the current destination. Index 0 comes from GPS fixes and 1 from the replan
	// after INITSUCCESS; the only difference is that a "没有道路" result ends navigation with a dialog
	// only when index is 0.
	public void reDesignLine(int index) {
		// While a plan is already in place, draw is cleared, so changeLocation skips redrawing the
		// route until the next plan sets it again.
		if (!isNavi || designRes) {
			draw = false;
			return;
		}

		// Cleared first so that a failed plan leaves no stale route; getLineByEndPoint sets it
		// again only on success.
		pointList = null;
		String errMsg = getLineByEndPoint(endName, endType);// 关于终点的路线

		// A two-point route sets ghlxIndex to 10, and a failed plan leaves isRight false; either
		// case ends navigation here.
		if (ghlxIndex > 9 || !NewMainsActivity.isRight) {
			finishNavi();
			speakMsg("没有可规划道路！");
			setDhxxText(errMsg);
			changeTurnPic(errMsg);
			Toast.makeText(this, "没有可规划道路！", Toast.LENGTH_SHORT).show();
			return;
		}
		ghlxIndex = 0;
		// Any error except "没有道路" ends navigation; "没有道路" continues to the index check below.
		if (errMsg != null && errMsg.indexOf("没有道路") == -1) {
			finishNavi();
			speakMsg(errMsg);
			setDhxxText(errMsg);
			changeTurnPic(errMsg);
			return;
		}

		// A fresh plan starts with empty prompt records, so every prompt can be spoken again on
		// the new segments.
		tripMap = new HashMap<String, String>();
		distanceMap = new HashMap<String, Integer>();
		pl1 = 0;
		pl2 = 0;

		if (index == 0 && errMsg != null && errMsg.indexOf("没有道路") > -1) {
			finishNavi();
			speakMsg("没有可规划道路！");
			setDhxxText(errMsg);
			changeTurnPic(errMsg);
			showMsg2("没有可规划道路！" + errMsg);
			return;
		}
		// Success restarts the off-route countdown and marks the plan as done and drawable.
		cxsj = reDesignTime;
		designRes = true;
		draw = true;
	}

	/**
	 * 弹出确认框
	 */
	private void popupWindow() {
		// "否" restricts routing with extra points in PointXhList and rebuilds routes through
		// reInitThread with tsindex 1; "是" only sets tsindex to 2.
		new SweetAlertDialog(NewMainsActivity.this, 0)
				.setTitleText("提示")
				.setContentText("请确认所拉集装箱货物是否可以通过二三期通道？")
				.setCancelText("否!").setConfirmText("是!")
				.showCancelButton(true)
				.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.cancel();
						PointXhList.clear();
						PointXhList.add(27);
						PointXhList.add(153);
						PointXhList.add(153);
						PointXhList.add(27);
						tsindex = 1;
						new reInitThread().start();
					}
				})
				.setConfirmClickListener(
						new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								tsindex = 2;
								sDialog.cancel();
							}
						}).show();
	}

	/**
	 * 停止导航
	 */
	public void finishNavi() {
		// Resets every navigation flag and the route, clears the lines on the page, and rebuilds
		// routes on InitThread, which blocks beginNavi until INITALLSUCCESS.
		PointXhList.clear();
		isNavi = false;
		draw = false;
		isMoveCenter = false;// 不跟随当前位置
		isRight = false;
		designRes = false;
		pointList = null;// 还原规划的路线
		ghlxIndex = 0;
		tsindex = 0;
		dqtitle.setVisibility(View.GONE);
		loadjavascript("javascript:changeNaviText(1)");
		loadjavascript("javascript:removeAllLine('" + lon + "','" + lat + "')");// 清楚路线
		new InitThread().start();
	}

	/**
	 * 显示左转右转
	 */
	public void changeTurnPic(String msg) {
		// Only the four exact direction words show an icon; any other text hides it.
		iv_map_pic.setVisibility(View.VISIBLE);
		if ("左转".equals(msg)) {
			iv_map_pic.setImageDrawable(getResources().getDrawable(
					R.drawable.nav_turn_left_s));
		} else if ("右转".equals(msg)) {
			iv_map_pic.setImageDrawable(getResources().getDrawable(
					R.drawable.nav_turn_right_s));
		} else if ("直行".equals(msg)) {
			iv_map_pic.setImageDrawable(getResources().getDrawable(
					R.drawable.nav_turn_front_s));
		} else if ("掉头".equals(msg)) {
			iv_map_pic.setImageDrawable(getResources().getDrawable(
					R.drawable.nav_turn_back_s));
		} else {
			iv_map_pic.setVisibility(View.GONE);
		}
	}

	/**
	 * 获取关于终点的路线
	 * 
	 * @param endName
	 * @param typeStr
	 * @return 错误信息，成功时为null
	 */
	public String getLineByEndPoint(String endName, String typeStr) {

		// 重新计算线路
		List<MyPoint> pointList_temp = null;
		// Returns null on success and an error text otherwise, and stores the route in pointList
		// only on success.
		String msg = null;
		Point currentPoint = new Point(lon, lat);// 当前位置
		try {
			// Point and mark destinations are always routed; a field destination is routed only
			// when the current yard code is 0 or matches the destination's yard, otherwise the
			// result is null and a failure text is returned.
			if ("point".equals(typeStr) || "mark".equals(typeStr)) {
				pointList_temp = Utils.getNaviLine(dcxxMap,dwxxMap,
						LxxxMap, LkxxMap, MarkMap, currentPoint, endName,
						typeStr, endId, dcdm, lineFxj, shallLength,
						isContaintLine(), gpsIndex);
			} else if ("field".endsWith(typeStr)) {
				dwbhPointPO = Utils.getPointByBwbh(dwxxMap, endName,
						currentPoint);// 获取目的垛位的点
				UcmapBusiness ub = new UcmapBusiness();
				int dcdm1 = Integer.parseInt(ub.getDcdm(dcxxMap, currentPoint));// 当前调柜代码
				int dcdm2 = Integer.parseInt(ub.getDcdm(dcxxMap, dwbhPointPO));// 目的垛位所在调柜
				if (dcdm1==dcdm2 || dcdm1 == 0) {// 在同一堆场
					pointList_temp = Utils.getNaviLine(dcxxMap,dwxxMap, LxxxMap,LkxxMap,
							MarkMap, currentPoint, endName, typeStr, endId,dcdm, lineFxj, shallLength, isContaintLine(),gpsIndex);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Messages ending in "!" are prefixed with the destination name; any other message,
			// even null, is returned unchanged.
			if (e.getMessage() != null) {
				if (e.getMessage().endsWith("!")) {
					msg = "获取" + endName + "的线路异常：" + e.getMessage();
					return msg;
				} else {
					return e.getMessage();
				}
			} else {
				return e.getMessage();
			}
		}

		if (pointList_temp == null) {
			// 规划失败
			return "规划" + endName + "的线路失败";
		}
		// 判断当前路线是否还存在
		if (isContaintLine()) {
			// "没有道路" is returned only when Utils.isContaintLine reports a line and the route has
			// fewer than two points. In every other case isRight is set true, with ghlxIndex
			// marking a two-point route.
			if (pointList_temp.size() < 2) {
				return "没有道路";
			} else if (pointList_temp.size() == 2) {
				ghlxIndex = 10;
			}
			isRight = true;
		} else {
			if (pointList_temp.size() == 2) {
				ghlxIndex = 10;
			}
			isRight = true;
		}
		pointList = pointList_temp;
		// Runs isInNaviRegion so that firstPoint, secondPoint and departureRange match the new
		// route before the next tracking step.
		int flag = isInNaviRegion();// 当前路线范围
		return null;
	}

	/**
	 * 装车完毕
	 */
	public void doSubmit(final String index) {
		// 执行处理
		_processBar = ProgressDialog
				.show(this, "", "正在通知管理人员，请稍后...");
		// The progress dialog stays open until submitData's reply reaches the handler.
		_processBar.show();
		new Thread() {
			public void run() {
				submitData(index);
			};
		}.start();
	}

	/**
	 * 提交指数据
	 * 
	 * @param index
	 */
	private void submitData(String index) {
		// Sends index, carNum and currDwbh as form fields. Failure is the default, so both an
		// errMsg reply and an exception reach the handler as FAIL_NUMBER with their text.
		int msgWhat = FAIL_NUMBER;
		Object obj = null;
		ConnectServer connectServer = new ConnectServer();
		// The random mod value makes every request URL distinct.
		String url = "http://" + server_ip
				+ "/msgForAndroid.do?method=sendMddwMsg&mod=" + Math.random()
				+ "&yardid=" + agentApp.getYhid();
		try {
			// 封装参数
			List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
			paramList.add(new BasicNameValuePair("index", index));
			paramList.add(new BasicNameValuePair("cph", carNum));
			paramList.add(new BasicNameValuePair("mddw", currDwbh));

			// 执行访问
			String content = connectServer.getContentPost(url, paramList);
			// 解析结果
			JSONObject contentObj = new JSONObject(content);
			Boolean isTrue = contentObj.getBoolean("isTrue");

			if (isTrue) {
				msgWhat = SUCCESS_NUMBER;
			} else {
				String errMsg = contentObj.getString("errMsg");
				obj = errMsg;
			}
		} catch (Exception e) {
			obj = e.getMessage();
		}
		// 异步消息处理
		sendMsg(handler, msgWhat, obj);
	}

	/**
	 * 启动广播
	 */
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Registers with LocalBroadcastManager, so only broadcasts sent through the same manager
		// in this process arrive here.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);// 设置有序广播的优先级
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, filter);
	}

	/**
	 * 修改气泡状态
	 */
	public void updateBillStatus() {
		ConnectServer connectServer = new ConnectServer();
		String url = "http://" + agentApp.getServerip() + "/"
				+ agentApp.getProjectname() + "/updateBillSendStatus?cph="
				+ agentApp.getCarnum() + "&mod=" + Math.random() + "&yardid="
				+ agentApp.getYhid();
		try {
			// 解析结果
			String content = connectServer.getContent(url);
			// The reply is parsed and then discarded, and errors are swallowed; callers get no
			// result.
			JSONObject contentObj = new JSONObject(content);
			Boolean isTrue = contentObj.getBoolean("isTrue");
		} catch (Exception e) {
		}

	}

	/**
	 * 获取未读气泡
	 */
	public void getUnSendBill() {
		ConnectServer connectServer = new ConnectServer();
		String url = "http://" + agentApp.getServerip() + "/"
				+ agentApp.getProjectname() + "/getUnSendBill?cph="
				+ agentApp.getCarnum() + "&mod=" + Math.random() + "&yardid="
				+ agentApp.getYhid();
		try {
			// 解析结果
			String content = connectServer.getContent(url);
			// Called from refMylist on a worker thread, because a network request on the main
			// thread throws on Android.
			JSONObject contentObj = new JSONObject(content);
			Boolean isTrue = contentObj.getBoolean("isTrue");
		} catch (Exception e) {
		}

	}

	/**
	 * 广播接收
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Only messages longer than four characters are read, and the first four
				// characters select the command; "#001" shows a prompt and fetches bills on a
				// worker thread.
				if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
					String messge = intent.getStringExtra(KEY_MESSAGE);
					// 处理收到的气泡信息
					if (!"".equals(messge) && messge != null
							&& messge.length() > 4) {
						String cmd = messge.substring(0, 4);
						if ("#001".equals(cmd)) {
							showMsg("您收到一张进闸小票是否查看");
							new Thread() {
								public void run() {
									getBillNum();// 获取气泡信息
								}
							}.start();
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	public void getBillNum() {
	}

	/**
	 * 重新规划路线线程
	 */
	class reInitThread extends Thread {
		@Override
		public void run() {
			// 初始化路线
			try {
				// Navigation is paused while routes are rebuilt, so GPS fixes skip tracking until
				// INITSUCCESS turns it back on.
				isNavi = false;
				List<Integer> list = new ArrayList<Integer>();
				for (String key : LkxxMap.keySet()) {
					HashMap<String, String> map = LkxxMap.get(key);
					int shallId = Integer.parseInt(map.get("id"));
					list.add(shallId);
				}
				//重新计算路线
				Utils.reInitAllRoutes(shallLength, list, LxxxMap, LkxxMap, PointXhList);
				// Errors from rebuilding are reported as INITFAIL, which leaves navigation off.
				sendMsg(handler, INITSUCCESS, null);
			} catch (Exception e) {
				sendMsg(handler, INITFAIL, e.getMessage());
			}
		}
	}

	/**
	 * 初始化线程
	 */
	class InitThread extends Thread {
		@Override
		public void run() {
			// 初始化路线
			try {
				// Set before the rebuild starts, so beginNavi ignores page requests until
				// INITALLSUCCESS sets it back to true.
				isInitEnd = false;// 正在进行初始化
				initAllRoutes();
				sendMsg(handler, INITALLSUCCESS, null);
			} catch (Exception e) {
				sendMsg(handler, INITALLFAIL, e.getMessage());
			}
		}
	}

	/**
	 * 初始化堆场数据
	 */
	private void initAllRoutes() {
		// Collects every keypoint id for Utils.initAllRoutes. Each LkxxMap row must have a numeric
		// "id", or parseInt throws and InitThread reports INITALLFAIL.
		List<Integer> list = new ArrayList<Integer>();
		for (String key : LkxxMap.keySet()) {
			HashMap<String, String> map = LkxxMap.get(key);
			int shallId = Integer.parseInt(map.get("id"));
			list.add(shallId);
		}
		Utils.initAllRoutes(shallLength, list, LxxxMap, LkxxMap);
	}

	/**
	 * 同步数据
	 */
	class SynchThread extends Thread {
		@Override
		public void run() {
			ConnectServer connectServer = new ConnectServer();
			// Downloads all data in one request. Any failure, including a missing array or setting
			// key, reports FAIL with the exception message.
			String url = "http://" + server_ip + "/getAllForAndroid?&NowTime="
					+ NowTime + "&cph=" + agentApp.getCarnum() + "&yardid="
					+ agentApp.getYhid() + "&mod=" + Math.random();

			try {
				String content = connectServer.getContent(url);
				// 解析结果
				JSONObject obj = new JSONObject(content);
				// All seven data arrays and the bill array must be present; getJSONArray throws on
				// a missing key, which aborts the whole sync.
				Boolean istrue = obj.getBoolean("isTrue");
				if (istrue) {

					// 获取所有堆存
					JSONArray dcArray = obj.getJSONArray("dcArray");
					JSONArray massArray = obj.getJSONArray("massArray");
					JSONArray keypointArray = obj.getJSONArray("keypointArray");
					JSONArray routeArray = obj.getJSONArray("routeArray");
					JSONArray qyxxArray = obj.getJSONArray("qyxxArray");
					JSONArray markArray = obj.getJSONArray("markArray");
					JSONArray ddyytsArray = obj.getJSONArray("ddyytsArray");
					JSONArray array10 = obj.getJSONArray("billArray");

					// Every row is copied with its values stringified; a row that fails to parse
					// is skipped and the others are kept.
					for (int i = 0; i < dcArray.length(); i++) {
						try {
							JSONObject row = dcArray.getJSONObject(i);
							String id = row.get("id").toString();
							HashMap<String, String> rowMap = new HashMap<String, String>();
							Iterator iterator = row.keys();
							while (iterator.hasNext()) {
								String json_key = iterator.next().toString();
								String json_value = row.get(json_key)
										.toString();
								rowMap.put(json_key, json_value);
							}
							dcxxMap.put(id, rowMap);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// 根据堆场数据更新港区范围
					HashMap<String, Double> dcxxRange = Utils.getDcxxRange(
							dcxxMap, agentApp.getYhid());
					// The area bounds change only when the range map is non-empty; otherwise the
					// field defaults stay.
					if (dcxxRange.size() > 0) {
						minLat = dcxxRange.get("minLat");
						maxLat = dcxxRange.get("maxLat");
						minLon = dcxxRange.get("minLon");
						maxLon = dcxxRange.get("maxLon");
					}

					// 获取所有公司堆位
					for (int i = 0; i < massArray.length(); i++) {
						try {
							JSONObject row = massArray.getJSONObject(i);
							String id = row.get("mass_num").toString();
							HashMap<String, String> rowMap = new HashMap<String, String>();
							Iterator iterator = row.keys();
							while (iterator.hasNext()) {
								String json_key = iterator.next().toString();
								String json_value = row.get(json_key)
										.toString();
								rowMap.put(json_key, json_value);
							}
							dwxxMap.put(id, rowMap);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// 获取所有路口
					for (int i = 0; i < keypointArray.length(); i++) {
						try {
							JSONObject row = keypointArray.getJSONObject(i);
							String id = row.get("id").toString();
							// The first keypoint's id becomes shallLength, which is passed to
							// every route build and plan.
							if (i == 0) {
								shallLength = Integer.parseInt(id);
							}
							HashMap<String, String> rowMap = new HashMap<String, String>();
							Iterator iterator = row.keys();
							while (iterator.hasNext()) {
								String json_key = iterator.next().toString();
								String json_value = row.get(json_key)
										.toString();
								rowMap.put(json_key, json_value);
							}
							LkxxMap.put(id, rowMap);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// 获取所有路线
					for (int i = 0; i < routeArray.length(); i++) {
						try {
							JSONObject row = routeArray.getJSONObject(i);
							String id = row.get("id").toString();
							HashMap<String, String> rowMap = new HashMap<String, String>();
							Iterator iterator = row.keys();
							while (iterator.hasNext()) {
								String json_key = iterator.next().toString();
								String json_value = row.get(json_key)
										.toString();
								rowMap.put(json_key, json_value);
							}
							LxxxMap.put(id, rowMap);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// 获取所有区域范围
					for (int i = 0; i < qyxxArray.length(); i++) {
						try {
							JSONObject row = qyxxArray.getJSONObject(i);
							String id = row.get("qylx").toString();
							HashMap<String, String> rowMap = new HashMap<String, String>();
							Iterator iterator = row.keys();
							while (iterator.hasNext()) {
								String json_key = iterator.next().toString();
								String json_value = row.get(json_key)
										.toString();
								rowMap.put(json_key, json_value);
							}
							QyfwMap.put(id, rowMap);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// 获取所标注点
					for (int i = 0; i < markArray.length(); i++) {
						try {
							JSONObject row = markArray.getJSONObject(i);
							String id = row.get("markid").toString();
							HashMap<String, String> rowMap = new HashMap<String, String>();
							Iterator iterator = row.keys();
							while (iterator.hasNext()) {
								String json_key = iterator.next().toString();
								String json_value = row.get(json_key)
										.toString();
								rowMap.put(json_key, json_value);
							}
							MarkMap.put(id, rowMap);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// 获取所有的警戒点数据
					for (int i = 0; i < ddyytsArray.length(); i++) {
						try {
							JSONObject row = ddyytsArray.getJSONObject(i);
							String id = row.get("id").toString();
							HashMap<String, String> rowMap = new HashMap<String, String>();
							Iterator iterator = row.keys();
							while (iterator.hasNext()) {
								String json_key = iterator.next().toString();
								String json_value = row.get(json_key)
										.toString();
								rowMap.put(json_key, json_value);
							}
							DdyyMap.put(id, rowMap);
							// Each alert id is seeded with time 0 so the alert loop treats it as
							// never played; alerts without a seed are never spoken.
							nrtsMap.put(Integer.parseInt(id), 0L);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// 气泡查看
					for (int i = 0; i < array10.length(); i++) {
						try {
							JSONObject row = array10.getJSONObject(i);
							String billType = row.get("billtype").toString();
							String position = row.get("position").toString(); // 货位代码

							// Takes the first bill whose type contains either word and has a
							// non-empty position, and keeps the first three characters of that
							// position.
							if (billType.contains("提箱")
									|| billType.contains("收箱")) {
								if (!"".endsWith(position)) {
									naviPosition = position.substring(0, 3);
									break;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// 获取配置数据
					if (Integer.parseInt(obj.getString("limitSpeed")) != 0) {
						// 获取堆场限速常量
						limitSpeed = Integer.parseInt(obj
								.getString("limitSpeed"));
					}
					// A zero setting keeps the current static value; a missing setting throws and
					// turns the whole sync into FAIL.
					if (Integer.parseInt(obj.getString("minRange")) != 0) {
						// 获取堆场路线范围常量
						minRange = Integer.parseInt(obj.getString("minRange"));
					}
					if (Integer.parseInt(obj.getString("reDesignRange")) != 0) {
						// 获取堆场偏移范围常量
						reDesignRange = Integer.parseInt(obj
								.getString("reDesignRange"));
					}
					if (Integer.parseInt(obj.getString("reDesignTime")) != 0) {
						// 获取偏离时间常量
						reDesignTime = Integer.parseInt(obj
								.getString("reDesignTime"));
					}
					if (Integer.parseInt(obj.getString("returnInterval")) != 0) {
						// 气泡获取时间间隔
						agentApp.setReturnInterval(Integer.parseInt(obj.getString("returnInterval")));
					}
					// maxNum has no zero check, so the server's value is always applied.
					agentApp.setMaxNum(Integer.parseInt(obj.getString("maxNum")));
					// SUCCESS is sent only after every map and setting is stored, because the
					// handler immediately builds routes from them.
					sendMsg(handler, SUCCESS, null);
				} else {
					String errMsg = obj.getString("errMsg");
					sendMsg(handler, FAIL, errMsg);
				}
			} catch (Exception ex) {
				sendMsg(handler, FAIL, "test:" + ex.getMessage());
			}
		}
	}


	// Every link the page follows is loaded in this same WebView instead of leaving the app.
	private class ViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	// Methods exposed to page scripts as "contact". They are called off the main thread, so the
	// ones that change navigation send handler messages rather than touching views themselves.
	private class Contact {

		@JavascriptInterface
		public void toast(String text) {
			Toast.makeText(NewMainsActivity.this, text, Toast.LENGTH_LONG)
					.show();
		}

		@JavascriptInterface
		public void goHelp() {
			Intent intent = new Intent();
			intent.setClass(NewMainsActivity.this, HelpActivity.class);
			startActivity(intent);
		}

		@JavascriptInterface
		public void getMzsm() {
			Intent intent = new Intent();
			intent.setClass(NewMainsActivity.this, StatementActivity.class);
			startActivity(intent);
		}

		/**
		 * The bill fetch is a network call, so it runs on its own thread.
		 */
		@JavascriptInterface
		public void refMylist() {
			new Thread() {
				public void run() {
					getUnSendBill();// 未读取气泡接口
				};
			}.start();
		}

		@JavascriptInterface
		public void SpeakMsg(String msg) {
			agentApp.getmSpeechSynthesizer().speak(msg);
		}

		@JavascriptInterface
		public void getMapIpAndQqdm() {

		}

		@JavascriptInterface
		public void exit() {
			NewMainsActivity.this.finish();
		}

		@JavascriptInterface
		public void naviExit() {
			sendMsg(handler, SUCCESS_SFZC, "确认已装车完毕？");
		}

		/**
		 * The page picks the next target; navigation restarts through the handler's SUCCESS_SFGB
		 * case.
		 */
		@JavascriptInterface
		public void restartNavi(String targetName) {
			currDwbh = targetName;// 下一阶段
			sendMsg(handler, SUCCESS_SFGB, null);
		}

		/**
		 * Sends the current car, target, server and map settings back to the page's changeDwxx.
		 */
		@JavascriptInterface
		public void changeDwxx() {
			loadjavascript("javascript:changeDwxx('" + carNum + "','" + currDwbh
					+ "','" + server_ip + "','" + mapip + "','" + gqdm + "');");
		}

		/**
		 * Ignored while routes are being built. The type may carry an id after a comma: "point,12"
		 * sets endType to "point" and endId to 12, while a type without a comma keeps the previous
		 * endId.
		 */
		@JavascriptInterface
		public void beginNavi(String naviEndName, String naviEndType,
				String strCw) {
			// 如果未初始化完毕，不处理
			if (!isInitEnd)
				return;
			// 获取要导航的名称，导航的类型
			endName = naviEndName;
			endType = naviEndType;
			naviCw = strCw;
			String[] arr = endType.split(",");
			endType = arr[0];
			if (arr.length > 1) {
				endId = Integer.parseInt(arr[1]);
			}

			sendMsg(handler, SUCCESS_SFGB, null);
		}

		/**
		 * The same "type,id" split as beginNavi; coordinates must parse as doubles, and "0" for
		 * either one makes getLine use the current position. Routes are rebuilt afterwards on
		 * InitThread.
		 */
		@JavascriptInterface
		public void beginRoutes(String naviEndName, String naviEndType,
				String naviEndx, String naviEndy) {
			String[] arr = naviEndType.split(",");
			naviEndType = arr[0];
			int naviEndID = -1;
			if (arr.length > 1) {
				naviEndID = Integer.parseInt(arr[1]);
			}
			getLine(naviEndName, naviEndType, Double.parseDouble(naviEndx),
					Double.parseDouble(naviEndy), naviEndID);
			new InitThread().start();// 重新初始化
		}

		/**
		 * Navigation is ended through the handler so that finishNavi runs on the main thread.
		 */
		@JavascriptInterface
		public void finishNavi() {
			naviCw = "";
			sendMsg(handler, SUCCESS_QXDH, null);
		}

		/**
		 * Centres the map on the vehicle and turns following back on, but only once a positive
		 * position is known.
		 */
		@JavascriptInterface
		public void moveCenter() {
			if (lon > 0 && lat > 0) {
				loadjavascript("javascript:moveCenter('" + String.valueOf(lon)
						+ "','" + String.valueOf(lat) + "')");
				isMoveCenter = true;
			} else {
				Toast.makeText(NewMainsActivity.this, "未获取到当前位置信息！",
						Toast.LENGTH_LONG).show();
			}

		}

		/**
		 * Called when the user moves the map; GPS fixes stop recentring it until moveCenter runs
		 * again.
		 */
		@JavascriptInterface
		public void changeCenterPara() {
			isMoveCenter = false;
		}

	}

	// The first back press arms a two-second window, cancelling any earlier timer. A second press
	// inside the window clears the route, the maps and the prompt records, stops GPS and closes
	// the activity.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 是否退出应用
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isExit) {
				isExit = true;
				if (tExit != null)
					tExit.cancel();// 将原任务从队列中移除
				tExit = new Timer();
				TimerTask task = new TimerTask() {

					@Override
					public void run() {
						isExit = false;
					}
				};
				Toast.makeText(this, "再按一次退出导航", Toast.LENGTH_SHORT).show();
				tExit.schedule(task, 2000);
			} else {

				if (pointList != null) {
					pointList.clear();
				}
				if (this.dcxxMap != null) {
					this.dcxxMap.clear();
				}
				if (this.dwxxMap != null) {
					this.dwxxMap.clear();
				}
				if (LkxxMap != null) {
					LkxxMap.clear();
				}
				if (LxxxMap != null) {
					LxxxMap.clear();
				}
				if (QyfwMap != null) {
					QyfwMap.clear();
				}
				if (DdyyMap != null) {
					DdyyMap.clear();
				}
				if (this.tripMap != null) {
					this.tripMap.clear();
				}

				closeGPS();
				finish();
			}

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// SpeechSynthesizerListener callbacks take no action; speech is started through the
	// application's synthesizer in speakMsg.
	@Override
	public void onSpeechStart(String utteranceId) {

	}

	@Override
	public void onSynthesizeStart(String utteranceId) {

	}

	@Override
	public void onSynthesizeDataArrived(String utteranceId, byte[] audioData,
			int progress, int engineType) {

	}

	@Override
	public void onSynthesizeFinish(String utteranceId) {

	}

	@Override
	public void onSpeechFinish(String utteranceId) {

	}

	@Override
	public void onError(String utteranceId, SpeechError error) {

	}

	@Override
	public void onSpeechProgressChanged(String utteranceId, int progress) {

	}

	@Override
	protected void onPause() {
		// While navigating, leaving the screen announces that guidance continues, unless
		// isNewActivity is set.
		if (!isNewActivity) {
			if (isNavi) {
				speakMsg("箱区导航应用将持续为您导航，请注意收听语音指示");
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 登记广播
		mMessageReceiver = new MessageReceiver();
		// A new receiver is registered on every resume, so each resume adds one more registration.
		IntentFilter filter = new IntentFilter();
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
		isForeground = true;
		isNewActivity = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Code 10000: RESULT_OK with a different car number stores it and clears the page text;
		// result code 2 with a "cw" extra selects that destination.
		case 10000:
			if (resultCode == Activity.RESULT_OK) {// 气泡已读
				String carNumNew = data.getStringExtra("carNum"); // 气泡车号
				if (!carNum.equals(carNumNew)) {
					carNum = carNumNew;
					loadjavascript("javascript:clearText();");
				}
			}
			if (resultCode == 2) {// 气泡点导航
				String cw = data.getStringExtra("cw");
				if (cw != null && cw.length() > 0) {
					naviCw = cw;
					// When navigation is active it is finished first, and the destination is sent
					// after a two-second pause so the route rebuild started by finishNavi can run.
					if (isNavi) {// 正在导航
						finishNavi();
						Toast.makeText(this, "正在初始化数据，请稍等2秒钟",
								Toast.LENGTH_LONG).show();
						new Thread() {
							public void run() {
								try {
									// loadjavascript posts to the WebView, so the sleeping worker
									// thread still has loadUrl run on the view's thread.
									sleep(2 * 1000);
									loadjavascript("javascript:setDjq('" + jsString(cw)
											+ "')");
								} catch (Exception e) {
								}
							}

						}.start();
					} else {
						// 自动选择堆位
						loadjavascript("javascript:setDjq('" + jsString(cw) + "')");
					}
				}
			}
			break;
		// Only RESULT_OK is handled for this code, with the same finish-wait-select sequence as
		// result code 2 above.
		case REQUEST_ORDER:
			if (resultCode == Activity.RESULT_OK) {
				String cw = data.getStringExtra("cw");
				if (cw != null && cw.length() > 0) {
					naviCw = cw;
					if (isNavi) {// 正在导航
						finishNavi();
						Toast.makeText(this, "正在初始化数据，请稍等2秒钟",
								Toast.LENGTH_LONG).show();
						new Thread() {
							public void run() {
								try {
									sleep(2 * 1000);
									loadjavascript("javascript:setDjq('" + jsString(cw)
											+ "')");
								} catch (Exception e) {
								}
							}

						}.start();
					} else {
						// 自动选择堆位
						loadjavascript("javascript:setDjq('" + jsString(cw) + "')");
					}
				}
			}

		}
	}
}
