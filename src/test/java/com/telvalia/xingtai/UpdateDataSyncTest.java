/*
 * Tests UpdateDataSync against a local HTTP server that imitates the platform. Each POST it
 * handles records its path, raw body and decoded form fields in static fields, which the tests
 * read after calling toUpdate or httpPost. The routing and reading tests build records as JSON and
 * call the sync directly. The scheduled-run test instead fills a PostgreSQL database, loads the
 * Spring context and polls the sync state column. Clearing the path and body before each test lets
 * a null path prove that nothing was posted.
 */
package com.telvalia.xingtai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class UpdateDataSyncTest {

    static HttpServer platform;
    static String base;
    /**
     * These are volatile because the server's handler thread writes them and the JUnit thread
     * reads them.
     */
    static volatile String postedPath;
    static volatile String postedBody;
    static volatile Map<String, String> posted;

    /** Answers RetCode "00" unless the gasuserId is "refused"; /500, /text and /signed give those replies. */
    @BeforeClass
    public static void startPlatform() throws Exception {
        platform = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        platform.createContext("/", exchange -> {
            postedPath = exchange.getRequestURI().getPath();
            postedBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> fields = new HashMap<>();
            for (String pair : postedBody.split("&")) {
                String[] field = pair.split("=", 2);
                // A pair without '=' is stored with a null value. Values are URL-decoded, so a raw
                // '&' inside a posted value would split it into two fields.
                fields.put(field[0], field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : null);
            }
            posted = fields;
            // The trailing '&' only matches when another field follows gasuserId, which holds
            // because companyId always comes next.
            String reply = postedBody.contains("gasuserId=refused&") ? "{\"RetCode\":\"05\"}" : "{\"RetCode\":\"00\"}";
            if (postedPath.equals("/text")) {
                reply = "not json";
            } else if (postedPath.equals("/signed")) {
                reply = "{\"RetCode\":\"00\",\"Data\":{\"msg\":\"成功\"},\"Signature\":\"abc\"}";
            }
            // The reply is GBK-encoded, so the 成功 check in repliesBecomeRetCodes passes only if
            // httpPost decodes it as GBK.
            byte[] body = reply.getBytes(Charset.forName("GBK"));
            exchange.sendResponseHeaders(postedPath.equals("/500") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        platform.start();
        base = "http://localhost:" + platform.getAddress().getPort();
    }

    @AfterClass
    public static void stopPlatform() {
        platform.stop(0);
    }

    @Before
    public void forget() {
        postedPath = null;
        postedBody = null;
    }

    static JSONObject record(String area, String meterType, String isIc, JSONObject... devices) {
        return new JSONObject().put("f_area_code", area).put("f_userinfo_code", "U1").put("f_filialeid", "F1")
                .put("f_isicmeter", isIc).put("f_checker_name", "张三").put("f_offsite_time", "2026-12-17 09:30:00")
                .put("f_meterselltype", "卡表").put("f_metertype", meterType).put("f_devices", new JSONArray(devices));
    }

    static JSONObject device(String type, Object... nameValues) {
        JSONArray items = new JSONArray();
        for (int i = 0; i < nameValues.length; i += 2) {
            items.put(new JSONObject().put("f_item_name", nameValues[i]).put("f_item_value", nameValues[i + 1]));
        }
        return new JSONObject().put("f_device_type", type).put("f_items", items);
    }

    /**
     * Builds the sync without Spring and gives each address its own path, so postedPath shows
     * which branch was taken.
     */
    static UpdateDataSync sync() {
        UpdateDataSync sync = new UpdateDataSync();
        sync.setHttpurl1(base + "/u1");
        sync.setHttpurl2(base + "/u2");
        sync.setHttpurl3(base + "/u3");
        sync.setHttpurl4(base + "/u4");
        sync.setHttpurl5(base + "/u5");
        sync.setHttpurl6(base + "/u6");
        return sync;
    }

    @Test
    public void syncRunMarksAcceptedRecordsAndLeavesTheOthers() throws Exception {
        // Needs a running PostgreSQL on port 55432 with a xingtai database.
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://localhost:55432/xingtai", "postgres", "");
             Statement st = db.createStatement()) {
            // Restarting identity makes the two papers ids 1 and 2. The device and item rows below
            // refer to those ids, so only paper 2 gets a 标况累计 item.
            st.execute("truncate t_item, t_device, t_paper restart identity");
            st.execute("insert into t_paper (f_area_code, f_userinfo_code, f_filialeid, f_isicmeter, f_checker_name,"
                    + " f_offsite_time, f_meterselltype, f_metertype) values"
                    + " ('101', 'refused', 'F1', '否', '李四', '2026-12-17 10:00:00', '机表', '机械表'),"
                    + " ('101', 'U1', 'F1', '否', '张三', '2026-12-17 09:30:00', '机表', '机械表')");
            st.execute("insert into t_device (f_paper_id, f_device_type) values (1, '非民用巡查'), (2, '非民用巡查')");
            st.execute("insert into t_item (f_device_id, f_item_name, f_item_value) values (2, '标况累计', '1234.5')");
            // Sets the six addresses as system properties before the context is created, each
            // pointing at its own path on the local server.
            for (int i = 1; i <= 6; i++) {
                System.setProperty("httpurl" + i, base + "/u" + i);
            }
            try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml")) {
                String states = "";
                // Polls up to 100 times at 100 ms, about 10 s. It stops once the last row by id,
                // paper 2, reads 已同步, which gives a string such as "未同步 已同步 ".
                for (int wait = 0; wait < 100 && !states.endsWith("已同步 "); wait++) {
                    Thread.sleep(100);
                    states = "";
                    ResultSet rs = st.executeQuery("select f_sync_state from t_paper order by id");
                    while (rs.next()) {
                        states += rs.getString(1) + " ";
                    }
                }
                // Paper 1 has gasuserId "refused", is answered "05" and stays 未同步. Paper 2 is
                // answered "00" and is marked.
                assertEquals("未同步 已同步 ", states);
            }
        }
        // Both papers are non-IC mechanical meters in area 101, so each goes to /u2.
        assertEquals("/u2", postedPath);
        assertEquals("2026-12-17 09:30:00", posted.get("XCDate"));
        assertEquals("1234.5", posted.get("JBLJ"));
    }

    @Test
    public void routesEachMeterBranchToItsAddress() throws Exception {
        // Columns are area, meter type, IC flag, the non-civil device's 燃气表类型 and the expected
        // path. Area 102 routes on the device value, while area 101 routes on the meter type and
        // IC flag.
        String[][] cases = {
            {"102", "流量计", "否", "流量计", "/u5"}, {"102", "流量计", "否", "皮膜表", "/u6"},
            {"101", "流量计", "是", "", "/u3"}, {"101", "流量计", "否", "", "/u1"},
            {"101", "机械表", "是", "", "/u4"}, {"101", "机械表", "否", "", "/u2"},
        };
        for (String[] c : cases) {
            JSONObject re = sync().toUpdate(record(c[0], c[1], c[2], device("非民用巡查", "燃气表类型", c[3], "标况用量", "7.5")));
            assertEquals("00", re.getString("RetCode"));
            assertEquals(c[4], postedPath);
        }
        // Fixes the order of the first form fields.
        assertTrue(postedBody.startsWith("areaCode=101&gasuserId=U1&companyId=F1&XCOperator="));
        assertEquals("张三", posted.get("XCOperator"));
        // The '&', '=', '%' and spaces must survive URL encoding to round-trip through the
        // server's decoder.
        String memo = "表前阀漏气&已更换 压力=2.1kPa, 余量50%";
        // Area 102 routes on the device's 皮膜表 even though the record's meter type is 机械表. BQYL
        // comes from 标况用量 and MeterType from f_meterselltype.
        sync().toUpdate(record("102", "机械表", "否", device("非民用巡查", "燃气表类型", "皮膜表", "标况用量", "7.5", "备注", memo)));
        assertEquals(memo, posted.get("Memo"));
        assertEquals("7.5", posted.get("BQYL"));
        assertEquals("卡表", posted.get("MeterType"));
    }

    @Test
    public void unmatchedRecordIsNotPostedAndOnlyNonCivilItemsFillReadings() throws Exception {
        // A 燃气表类型 on a 民用巡查 device is ignored, so area 102 finds no branch and gets "11" without a
        // post. An unlisted meter type in area 101 does the same.
        assertEquals("11", sync().toUpdate(record("102", "流量计", "否", device("民用巡查", "燃气表类型", "流量计")))
                .getString("RetCode"));
        assertEquals("11", sync().toUpdate(record("101", "超声波表", "否")).getString("RetCode"));
        assertNull(postedPath);

        sync().toUpdate(record("101", "机械表", "否", device("民用巡查", "标况累计", "99"),
                device("非民用巡查", "标况累计", JSONObject.NULL, "备注", "")));
        // The civil 99 is not used. The non-civil null reading and empty memo are both posted as
        // 0, and each is followed by another field.
        assertTrue(postedBody.contains("&Memo=0&") && postedBody.contains("&JBLJ=0&"));
    }

    @Test
    public void repliesBecomeRetCodes() throws Exception {
        JSONObject signed = UpdateDataSync.httpPost(base + "/signed", "a=1", false);
        assertEquals("成功", signed.getJSONObject("data").getString("msg"));
        // A signed reply comes back with Data renamed to data and Signature dropped.
        assertFalse(signed.has("Signature") || signed.has("Data"));

        // A non-200 status gives "10" with the requested url attached, and a non-JSON body gives
        // "17".
        JSONObject status = UpdateDataSync.httpPost(base + "/500", "a=1", false);
        assertEquals("10", status.getString("RetCode"));
        assertEquals(base + "/500", status.getString("url"));

        assertEquals("17", UpdateDataSync.httpPost(base + "/text", "a=1", false).getString("RetCode"));

        int closed;
        // Opening and closing a ServerSocket frees a port with nothing listening, so the
        // connection fails and httpPost gives "11".
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals("11", UpdateDataSync.httpPost("http://localhost:" + closed + "/", "a=1", false).getString("RetCode"));
    }
}
