// The map page as NewMainsActivity drives it: JS calls in, contact.* calls out.
const test = require('node:test');
const assert = require('node:assert');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const PAGE = path.join(__dirname, '../../main/assets/mobile/QQCToffline.html');

test('page draws route and car, controls call the bridge', async () => {
	const calls = [];
	const dom = await JSDOM.fromFile(PAGE, {
		runScripts: 'dangerously',
		beforeParse(window) {
			window.contact = new Proxy({}, { get: (t, m) => (...a) => calls.push([m, ...a]) });
		},
	});
	const w = dom.window, $ = (s) => w.document.querySelector(s);

	w.getMapIpAndQqdm('server.example/DHGL', 'http://map.example/wms', '1', '1.1.0', 'QQCTUGROUP',
		'120.17,35.98,120.33,36.11', '京A12345');
	const route = [[120.20, 36.02], [120.21, 36.02], [120.21, 36.03]]; // east, then north
	w.startNavi(JSON.stringify({ isDrawMinDancePointLine: false,
		naviLine: route.map(([x, y], i) => ({ zbjd: x, zbwd: y, nodeName: 'N' + i })) }));
	w.pointTo('{"zbjd":120.21,"zbwd":36.025,"driver":3}');

	const pts = route.map(([x, y]) => w.proj(x, y));
	assert.strictEqual($('#route').getAttribute('points'), pts.map((p) => p.join(',')).join(' '));
	assert.ok(pts[1][0] > pts[0][0] && pts[2][1] < pts[1][1]);
	assert.match($('#car').getAttribute('transform'), new RegExp(`^translate\\(${w.proj(120.21, 36.025).join(' ')}\\) rotate\\(90\\)`));
	assert.strictEqual($('#dest text').textContent, 'N2');
	assert.strictEqual($('#cph').textContent, '京A12345');

	const set = { name: 'A01', type: 'point', nid: '7', cw: 'A01-3', x: '120.2', y: '36.0', msg: '你好' };
	for (const [id, val] of Object.entries(set)) $('#' + id).value = val;
	const table = [
		['导航', 'beginNavi', 'A01', 'point,7', 'A01-3'], ['路线', 'beginRoutes', 'A01', 'point,7', '120.2', '36.0'],
		['结束导航', 'finishNavi'], ['重新导航', 'restartNavi', 'A01'], ['装车完毕', 'naviExit'],
		['堆位信息', 'changeDwxx'], ['定位', 'moveCenter'], ['地图信息', 'getMapIpAndQqdm'], ['刷新小票', 'refMylist'],
		['播报', 'SpeakMsg', '你好'], ['提示', 'toast', '你好'], ['帮助', 'goHelp'], ['免责声明', 'getMzsm'], ['退出', 'exit'],
	];
	const buttons = [...w.document.querySelectorAll('button')];
	assert.strictEqual(buttons.length, table.length);
	for (const [label, ...call] of table) {
		calls.length = 0;
		buttons.find((b) => b.textContent === label).click();
		assert.deepStrictEqual(calls, [call], label);
	}

	calls.length = 0;
	for (const [t, x] of [['pointerdown', 10], ['pointermove', 30], ['pointermove', 50], ['pointerup', 50]])
		$('#map').dispatchEvent(new w.MouseEvent(t, { clientX: x, clientY: 0 }));
	assert.deepStrictEqual(calls, [['changeCenterPara']]);
});
