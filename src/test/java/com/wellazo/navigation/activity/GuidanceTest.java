/*
 * Drives the navigation screen through Screen the way a driver would. open starts it on a yard
 * data file for plate 鲁B11111, yard 1 and destination A01, loads the page, requires the server
 * sync and sends a first fix. Each test then makes page bridge calls and sends GPS fixes. It
 * checks the JavaScript URLs the screen sent to its WebView, the spoken texts, the guidance text
 * view and Robolectric's toasts and dialogs, plus the static isNavi and limitSpeed fields of
 * NewMainsActivity. Yard variants are temp copies of yard.json with one string replaced, and close
 * shuts the screen after every test.
 */
package com.wellazo.navigation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The driver's jobs on the navigation screen, in yard 1 of yard.json (see RouteTest for its roads). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class GuidanceTest {
	private Screen screen;
	private NewMainsActivity activity;

	/** Opens the screen on the data file; the truck stands on road 1-2, 27 m east of the entrance, heading west. */
	private void open(String dataFile) throws Exception {
		// The sync is asserted so every test starts from a screen holding the server data; the fix
		// at 120.2023 heading 270 is the position later drives and assertions start from.
		screen = new Screen(dataFile);
		activity = screen.open("鲁B11111", "1", "A01");
		screen.pageLoaded();
		assertTrue(screen.synced());
		screen.fix(120.2023, 36.02001, 20, 270);
	}

	/** yard.json with one piece of text replaced. */
	private static String yardWith(String text, String replacement) throws Exception {
		// String.replace changes every occurrence and changes nothing when the text is absent, so
		// a search string that no longer matches yard.json leaves the test running on the original
		// data.
		Path data = Files.createTempFile("yard", ".json");
		Files.write(data, new String(Files.readAllBytes(Paths.get("src/test/resources/yard.json")), StandardCharsets.UTF_8)
				.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
		return data.toString();
	}

	private void navigate(String name, String type) throws Exception {
		// name and type are the destination as the page sends them, for example A01 with field or
		// A2路口 with point,3.
		screen.bridge("beginNavi", name, type, "");
	}

	/** Fixes from start to end (lon, lat) in n steps. */
	private void drive(double lon0, double lat0, double lon1, double lat1, int n, float kmh, float bearing) {
		// Starts at i=1, so the start point itself is not sent and the n-th fix is exactly the
		// end: 120.2022 to 120.2025 in 3 steps sends 120.2023, 120.2024, 120.2025.
		for (int i = 1; i <= n; i++) {
			screen.fix(lon0 + (lon1 - lon0) * i / n, lat0 + (lat1 - lat0) * i / n, kmh, bearing);
		}
	}

	private List<String> spoken() {
		return screen.tts.getSpokenTextList();
	}

	private String text() {
		return ((TextView) activity.findViewById(R.id.dhxxTextView)).getText().toString();
	}

	private String lastJs(String function) {
		// Searches from the newest URL back, so a function called several times yields its latest
		// call and one never called yields null; the "(" after the name stops a longer function
		// name that starts the same way from matching.
		for (int i = screen.js.size() - 1; i >= 0; i--) {
			if (screen.js.get(i).startsWith("javascript:" + function + "(")) {
				return screen.js.get(i);
			}
		}
		return null;
	}

	/** The screen started this page, and the page shows. */
	private void opens(Class<? extends Activity> page) {
		// The intent is taken off the queue and used to build the page, which checks that it
		// starts.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(page.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(page, next).setup();
	}

	@After
	public void close() {
		screen.close();
	}

	@Test
	public void previewDrawsTheShortestRoute() throws Exception {
		open("src/test/resources/yard.json");
		screen.bridge("beginRoutes", "A01", "field", "0", "0");
		String route = lastJs("startNavi");
		// The naviLine array must hold 1号门, B0路口 and B1路口 as its first three consecutive objects.
		assertTrue(route, route.matches(".*\"naviLine\":\\[\\{[^}]*1号门[^}]*\\},\\{[^}]*B0路口[^}]*\\},\\{[^}]*B1路口.*"));
	}

	@Test
	public void navigationSpeaksTheTurnsAndEndsAtTheDestination() throws Exception {
		open("src/test/resources/yard.json");
		navigate("A01", "field");
		// Right after beginNavi, before any further fix, the text view holds the positioning
		// notice.
		assertEquals("正在定位，请行驶至开阔地带", text());
		List<String> track = Files.readAllLines(Paths.get("src/test/resources/track.txt"));
		// The first two lines of track.txt are skipped; every other line must be
		// lon,lat,speed,bearing with no spaces, since this split does not trim.
		for (String line : track.subList(2, track.size())) {
			String[] f = line.split(",");
			screen.fix(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Float.parseFloat(f[2]), Float.parseFloat(f[3]));
			// At this fix the turn image must show the right-turn drawable and the latest pointTo
			// call must carry driver 7.
			if (line.equals("120.202200,36.020007,20,270")) {
				ImageView turn = activity.findViewById(R.id.iv_map_pic);
				assertEquals(View.VISIBLE, turn.getVisibility());
				assertEquals(R.drawable.nav_turn_right_s, shadowOf(turn.getDrawable()).getCreatedFromResId());
				assertTrue(lastJs("pointTo").contains("\"driver\":7"));
			}
		}
		// The turn notices count down from 200 to 100 to 50 before each turn, then the arrival
		// notices do the same; arriving ends navigation, so isNavi is false and the last
		// changeNaviText call carries 1.
		assertEquals(Arrays.asList("正在为您规划行驶路线", "右转", "前方200米后右转", "前方100米后右转", "前方50米后右转", "右转",
				"前方100米后到达终点", "前方50米后到达终点", "到达终点附近本次导航结束"), spoken());
		assertEquals("javascript:changeNaviText(1)", lastJs("changeNaviText"));
		assertFalse(NewMainsActivity.isNavi);
	}

	@Test
	public void leavingTheRoadWarnsThenReplans() throws Exception {
		open("src/test/resources/yard.json");
		navigate("A01", "field");
		// The truck is put back on the road, then driven at latitude 36.0195 heading east; three
		// fixes give the deviation text with 55, four more get the replanning speech, which settle
		// waits for up to 5000.
		screen.fix(120.2022, 36.02001, 20, 270);
		drive(120.2022, 36.0195, 120.2025, 36.0195, 3, 10, 90);
		assertTrue(text(), text().startsWith("偏离路线(偏离:55时间:"));
		drive(120.2025, 36.0195, 120.2029, 36.0195, 4, 10, 90);
		assertTrue(screen.settle(() -> spoken().contains("正在为您重新规划路线"), 5000));
	}

	@Test
	public void speedingOverTheRoadLimitIsSpoken() throws Exception {
		open("src/test/resources/yard.json");
		navigate("A01", "field");
		// Twelve fixes due north from 36.0203 to 36.0218 at speed 40: the page is sent speed 40,
		// and the road limit of 20 is spoken as exceeded.
		drive(120.202, 36.0203, 120.202, 36.0218, 12, 40, 0);
		assertEquals("javascript:setSpeed('40')", lastJs("setSpeed"));
		assertTrue(spoken().contains("您已超速,限速20"));
	}

	@Test
	public void aPickUpBillStillFinishesTheSync() throws Exception {
		// The bill becomes a pick-up bill at B07 and the yard limit 25; the sync must still finish
		// and set limitSpeed to 25, the preview must still reach B1路口, and the road limit of 20
		// still overrides the yard's 25 on the drive.
		open(yardWith("\"billtype\":\"进闸小票\",\"position\":\"A01\"}],\n\"limitSpeed\":\"30\"",
				"\"billtype\":\"提箱小票\",\"position\":\"B07\"}],\n\"limitSpeed\":\"25\""));
		assertEquals(25, NewMainsActivity.limitSpeed);
		screen.bridge("beginRoutes", "A01", "field", "0", "0");
		assertTrue(lastJs("startNavi").contains("B1路口"));
		navigate("A01", "field");
		drive(120.202, 36.0203, 120.202, 36.0218, 12, 40, 0);
		assertTrue(spoken().contains("您已超速,限速20"));
	}

	@Test
	public void aBillNoticeOpensTheQuestion() throws Exception {
		open("src/test/resources/yard.json");
		// settle with a condition that is never true lets the screen run for the full 100 before
		// checking; #002 must open no dialog, while #001 asks whether to view the bill.
		activity.sendBroadcast(new Intent(NewMainsActivity.MESSAGE_RECEIVED_ACTION).putExtra(NewMainsActivity.KEY_MESSAGE, "#002x"));
		screen.settle(() -> false, 100);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		activity.sendBroadcast(new Intent(NewMainsActivity.MESSAGE_RECEIVED_ACTION).putExtra(NewMainsActivity.KEY_MESSAGE, "#001x"));
		screen.settle(() -> false, 100);
		assertEquals("您收到一张进闸小票是否查看", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void alertPointIsSpokenOnceWithinItsRadiusAndHeading() throws Exception {
		open("src/test/resources/yard.json");
		// The first drive passes east over the alert point; the second goes back west over the
		// same line while still reporting bearing 90, and the warning must have been spoken once
		// in all, with navigation still running.
		navigate("A2路口", "point,3");
		drive(120.2026, 36.02, 120.2034, 36.02, 16, 10, 90);
		drive(120.2034, 36.02, 120.2027, 36.02, 14, 10, 90);
		assertEquals(1, Collections.frequency(spoken(), "前方路口请减速慢行"));
		assertTrue(NewMainsActivity.isNavi);
	}

	@Test
	public void alertPointMarkedAsEndEndsNavigation() throws Exception {
		// With dxflag 1 the same alert point ends navigation, and its warning text shows as a
		// toast.
		open(yardWith("\"dxflag\":\"0\"", "\"dxflag\":\"1\""));
		navigate("A2路口", "point,3");
		drive(120.2026, 36.02, 120.2034, 36.02, 16, 10, 90);
		assertFalse(NewMainsActivity.isNavi);
		assertEquals("前方路口请减速慢行", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void finishExitAndRestartNavigation() throws Exception {
		open("src/test/resources/yard.json");
		navigate("A01", "field");
		// finishNavi clears the lines at the current position, the 120.2023,36.02001 fix from
		// open; naviExit then asks for confirmation, and the positive button switches navigation
		// on again once settle has let the screen run.
		screen.bridge("finishNavi");
		assertEquals("javascript:removeAllLine('120.2023','36.02001')", lastJs("removeAllLine"));
		assertFalse(NewMainsActivity.isNavi);

		screen.bridge("naviExit");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认已装车完毕并进行出口导航吗?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.settle(() -> false, 100);
		assertTrue(NewMainsActivity.isNavi);

		screen.bridge("finishNavi");
		// restartNavi to A01 after a finish switches navigation back on, with changeNaviText set
		// to 0.
		screen.bridge("restartNavi", "A01");
		assertEquals("javascript:changeNaviText(0)", lastJs("changeNaviText"));
		assertTrue(NewMainsActivity.isNavi);
	}

	@Test
	public void mapFollowsTheTruckUntilTheDriverPansIt() throws Exception {
		open("src/test/resources/yard.json");
		screen.bridge("changeCenterPara");
		// Cleared so lastJs only sees calls made after changeCenterPara; a fix must then send no
		// moveCenter, the page's moveCenter recentres once on the current fix, and later fixes
		// send moveCenter with a third argument of 1.
		screen.js.clear();
		screen.fix(120.2022, 36.02001, 20, 270);
		assertEquals(null, lastJs("moveCenter"));
		screen.bridge("moveCenter");
		assertEquals("javascript:moveCenter('120.2022','36.02001')", lastJs("moveCenter"));
		screen.fix(120.2021, 36.02001, 20, 270);
		assertEquals("javascript:moveCenter('120.2021','36.02001','1')", lastJs("moveCenter"));
	}

	@Test
	public void bridgeCallsOpenPagesAskTheServerSpeakAndClose() throws Exception {
		open("src/test/resources/yard.json");
		screen.bridge("changeDwxx");
		assertTrue(lastJs("changeDwxx").startsWith("javascript:changeDwxx('鲁B11111','Q2','"));
		screen.bridge("goHelp");
		opens(HelpActivity.class);
		screen.bridge("getMzsm");
		opens(StatementActivity.class);
		screen.bridge("refMylist");
		// The request may not be recorded yet when bridge returns, so settle polls the yard
		// server's request log for up to 5000 for a getUnSendBill request carrying the truck's
		// plate.
		assertTrue(screen.settle(() -> screen.server.requests.stream()
				.anyMatch(r -> r.startsWith("getUnSendBill") && r.contains("cph=鲁B11111")), 5000));
		screen.bridge("SpeakMsg", "请到A01");
		assertEquals("请到A01", screen.tts.getLastSpokenText());
		screen.bridge("toast", "你好");
		assertEquals("你好", ShadowToast.getTextOfLatestToast());
		screen.bridge("exit");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backTwiceClosesAndLeavingWhileNavigatingIsSpoken() throws Exception {
		open("src/test/resources/yard.json");
		navigate("A01", "field");
		// Pausing during navigation speaks the keep-navigating notice; after resume, the first
		// back press only warns with a toast and the second finishes the activity.
		screen.controller.pause();
		assertEquals("箱区导航应用将持续为您导航，请注意收听语音指示", screen.tts.getLastSpokenText());
		screen.controller.resume();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出导航", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
