/*
 * Reads pending inspection records through a named LogicServer logic and turns the readings of
 * each record into a form-encoded POST to one of six configured URLs. updateDataSync drives the
 * loop, toUpdate gathers readings and picks the URL, and httpPost sends the request and turns its
 * outcome into a JSONObject. Failures inside httpPost become RetCode "10", "11" or "17", and a
 * record is marked through the "UpdateStatus" logic only when the reply's RetCode is "00".
 * logicName and the URL fields must be set, and logicserver injected, before updateDataSync runs.
 */
package com.telvalia.xingtai;

import com.telvalia.logic.LogicServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class UpdateDataSync{

    static Logger log = Logger.getLogger(UpdateDataSync.class);
    /**
     * Injected by Spring; each use in this class runs a logic by name with a JSONObject argument.
     */
    @Autowired
    LogicServer logicserver;

    /**
     * Name of the logic that updateDataSync runs with an empty JSONObject; its result must be a
     * JSONArray of records.
     */
    private String logicName;  //获取数据
    private String logicPath;

    /**
     * Endpoint choice in toUpdate: outside area "102", flow meters go to 1 (non-IC) or 3 (IC) and
     * mechanical meters go to 2 (non-IC) or 4 (IC); area "102" uses 5 for "流量计" and 6 for "皮膜表".
     */
    private String httpurl1;
    private String httpurl2;
    private String httpurl3;
    private String httpurl4;
    private String httpurl5;
    private String httpurl6;

    public String getlogicPath() {
        return this.logicPath;
    }

    public String getLogicName() {
        return this.logicName;
    }

    public void setlogicPath(String logicPath) {
        this.logicPath = logicPath;
    }

    public void setLogicName(String logicName) {
        this.logicName = logicName;
    }


    public void setHttpurl1(String httpurl1) {
        this.httpurl1 = httpurl1;
    }

    public void setHttpurl2(String httpurl2) {
        this.httpurl2 = httpurl2;
    }

    public void setHttpurl3(String httpurl3) {
        this.httpurl3 = httpurl3;
    }

    public void setHttpurl4(String httpurl4) {
        this.httpurl4 = httpurl4;
    }


    public void setHttpurl5(String httpurl5) {
        this.httpurl5 = httpurl5;
    }
    public void setHttpurl6(String httpurl6) {
        this.httpurl6 = httpurl6;
    }


    public String getHttpurl1() {
        return httpurl1;
    }

    public String getHttpurl2() {
        return httpurl2;
    }

    public String getHttpurl3() {
        return httpurl3;
    }

    public String getHttpurl4() {
        return httpurl4;
    }

    public String getHttpurl5() {
        return httpurl5;
    }

    public String getHttpurl6() {
        return httpurl6;
    }

    //发送巡检信息 获取数据
    public void updateDataSync() throws Exception {
        // No filter is passed, so the logic alone decides which records come back.
        JSONObject param = new JSONObject();
        Object paperData = logicserver.run(this.logicName, param);
        System.out.println(paperData);
        // A result that is not a JSONArray throws ClassCastException here, before any record is
        // sent.
        JSONArray arr = (JSONArray) paperData;
        // Records are sent one at a time; an exception from toUpdate or UpdateStatus ends the loop
        // and leaves later records unsent in this run.
        for (int i = 0; i < arr.length(); i++) {
            JSONObject paper = arr.getJSONObject(i);
            // 调用同步地址
            JSONObject re = toUpdate(paper);
            // Any other code leaves the record's status untouched, for example "10" for a non-200
            // reply or the preset "11" when no endpoint matched. getString throws if the reply has
            // no RetCode.
            if ("00".equals(re.getString("RetCode"))) {
                // 成功之后更新状态
                Object o = logicserver.run("UpdateStatus", paper);
                log.debug("同步结果：" + o);
            }
        }
    }

    //上传巡检信息
    public JSONObject toUpdate(JSONObject param) throws Exception {
        JSONObject res = new JSONObject();
        // Preset result: when no branch below sends a request, toUpdate returns this object
        // unchanged.
        res.put("RetCode", "11");
        // getString throws JSONException on a missing key, so every record must carry these fields
        // and f_devices.
        String areaCode = param.getString("f_area_code");
        String gasUserId = param.getString("f_userinfo_code");
        String companyId = param.getString("f_filialeid");
        String isICMmeter = param.getString("f_isicmeter");
        String XCOperator = param.getString("f_checker_name");
        String XCDate = param.getString("f_offsite_time");

        String meterSellType = param.getString("f_meterselltype");
        String SQMeterType = param.getString("f_metertype");

        // Each reading starts as "0" and keeps it unless a matching item below overwrites it, so
        // every field a branch lists has a value.
        String BKLJ = new String("0");
        String BKYL = new String("0");
        String GDYL = new String("0");
        String DQY = new String("0");
        String WD = new String("0");
        String DCDY = new String("0");
        String BKFlow = new String("0");
        String GKFlow = new String("0");
        String ExceptionMsg = new String("0");
        String MeterType =  new String("0");
        String Memo =  new String("0");
        String A_B =  new String("0");
        String JGDays =  new String("0");
        String DayYL =  new String("0");        //日均用量
        String C_D    =  new String("0");
        String ICSYL =  new String("0");
        String SJZGQL =  new String("0");
        String DBZ =  new String("0");
        String CZ =  new String("0");
        String BQYL =  new String("0");
        String BYHJ =  new String("0");

        String BZ =  new String("0");
        String BKLJSYL = new String("0");
        String GKYL = new String("0");
        String GouQiL = new String("0");
        String ShengYuL = new String("0");
        String ShiYongL = new String("0") ;
        String DB = new String("0");
        String JGTS = new String("0");
        String RJYL = new String("0");
        String GKLJ = new String("0");
        String JXLJ = new String("0");
        String JBLJ = new String("0");

        // Only devices whose f_device_type is "非民用巡查" are read. When several items share a name,
        // across one device or several, the last one with a value wins.
        JSONArray devices = param.getJSONArray("f_devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if ("非民用巡查".equals(device.getString("f_device_type"))) {
                JSONArray items = device.getJSONArray("f_items");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject it = items.getJSONObject(j);
                    System.out.println(123456789);
                    System.out.println(it);
                    // The value test skips JSONObject.NULL, whose equals(null) is true, and empty
                    // strings. One "标况累计" item fills BKLJ, BKLJSYL, ShiYongL and JBLJ, so
                    // whichever of those names the chosen endpoint uses carries that reading.
                    if ("标况累计".equals(it.getString("f_item_name"))&&!it.get("f_item_value").equals(null)&&it
                            .getString("f_item_value").length()!=0&&it.getString("f_item_value")!=null) {
                        String value = it.getString("f_item_value");
                        BKLJ=value;
                        BKLJSYL=value;
                        ShiYongL=value;
                        JBLJ=value;
                    }
                    if ("标况用量".equals(it.getString("f_item_name"))&&!it.get("f_item_value").equals(null)&&it
                            .getString("f_item_value").length()!=0&&it.getString("f_item_value")!=null) {
                        BKYL = it.getString("f_item_value");
                    }
                    if ("机械累计".equals(it.getString("f_item_name"))&&!it.get("f_item_value").equals(null)&&it
                            .getString("f_item_value").length()!=0&&it.getString("f_item_value")!=null) {
                        JXLJ = it.getString("f_item_value");
                    }
                    if ("工况累计".equals(it.getString("f_item_name"))&&!it.get("f_item_value").equals(null)&&it
                            .getString("f_item_value").length()!=0&&it.getString("f_item_value")!=null) {
                        GKLJ = it.getString("f_item_value");
                    }
                    if ("工况用量".equals(it.getString("f_item_name"))&&!it.get("f_item_value").equals(null)&&it
                            .getString("f_item_value").length()!=0&&it.getString("f_item_value")!=null) {
                        GKYL = it.getString("f_item_value");
                    }
                    if ("管道压力".equals(it.getString("f_item_name"))&&!it.get("f_item_value").equals(null)&&it
                            .getString("f_item_value").length()!=0&&it.getString("f_item_value")!=null) {
                        GDYL = it.getString("f_item_value");
                    }
                    if ("IC卡剩余量".equals(it.getString("f_item_name"))&&!it.get("f_item_value").equals(null)&&it
                            .getString("f_item_value").length()!=0&&it.getString("f_item_value")!=null) {
                        // ICSYL and ShengYuL both take this reading.
                        ICSYL = it.getString("f_item_value");
                        ShengYuL=ICSYL;
                    }
                    if ("大气压".equals(it.getString("f_item_name"))&&!it.get("f_item_value").equals(null)&&it
                            .getString("f_item_value").length()!=0&&it.getString("f_item_value")!=null) {
                        DQY = it.getString("f_item_value");
                    }
                    if ("温度".equals(it.getString("f_item_name"))&&!it.get("f_item_value").equals(null)&&it
                            .getString("f_item_value").length()!=0&&it.getString("f_item_value")!=null) {
                        WD = it.getString("f_item_value");
                    }
                    if ("大气压".equals(it.getString("f_item_name"))&&!it.get("f_item_value").equals(null)&&it
                            .getString("f_item_value").length()!=0&&it.getString("f_item_value")!=null) {
                        DQY = it.getString("f_item_value");
                    }
                    if ("电池电压".equals(it.getString("f_item_name"))&&!it.get("f_item_value").equals(null)&&it
                            .getString("f_item_value").length()!=0&&it.getString("f_item_value")!=null) {
                        DCDY = it.getString("f_item_value");
                    }
                    if ("瞬时标况流量".equals(it.getString("f_item_name"))&&!it.get("f_item_value").equals(null)&&it
                            .getString("f_item_value").length()!=0&&it.getString("f_item_value")!=null) {
                        BKFlow = it.getString("f_item_value");
                    }
                    if ("异常信息".equals(it.getString("f_item_name"))&&!it.get("f_item_value").equals(null)&&it
                            .getString("f_item_value").length()!=0&&it.getString("f_item_value")!=null) {
                        ExceptionMsg = it.getString("f_item_value");
                    }
                    if ("瞬时工况流量".equals(it.getString("f_item_name"))&&!it.get("f_item_value").equals(null)&&it
                            .getString("f_item_value").length()!=0&&it.getString("f_item_value")!=null) {
                        GKFlow = it.getString("f_item_value");
                    }
                    if ("燃气表类型".equals(it.getString("f_item_name"))&&!it.get("f_item_value").equals(null)&&it
                            .getString("f_item_value").length()!=0&&it.getString("f_item_value")!=null) {
                        MeterType = it.getString("f_item_value");
                    }
                    if ("备注".equals(it.getString("f_item_name"))&&!it.get("f_item_value").equals(null)&&it
                            .getString("f_item_value").length()!=0&&it.getString("f_item_value")!=null) {
                        Memo = it.getString("f_item_value");
                    }
                }
            }

        }
        //参数
        StringBuffer pa = new StringBuffer("areaCode=" + encode(areaCode) + "&gasuserId=" + encode(gasUserId)
                + "&companyId=" + encode(companyId) + "&XCOperator=" + encode(XCOperator)
                + "&XCDate=" + encode(XCDate) + "&Memo=" + encode(Memo));
        // Area "102" chooses by the MeterType item read from the device, while other areas choose
        // by the record's f_metertype and f_isicmeter. A "102" record whose MeterType is neither
        // "流量计" nor "皮膜表" sends nothing and returns the preset "11".
        if("102".equals(areaCode)){
            if("流量计".equals(MeterType)){
                // In both area-102 branches the MeterType field carries meterSellType from the
                // record, not the MeterType item.
                pa=pa.append( "&SJZGQL="+encode(SJZGQL)+ "&JXLJ="+encode(JXLJ)+"&BKLJSYL="+encode(BKLJSYL)
                        +"&ICSYL="+encode(ICSYL)+"&DBZ="+encode(DBZ)
                        +"&CZ="+encode(CZ)+"&BKYL="+encode(BKYL)+"&GKLJ="+encode(GKLJ)
                        +"&GKYL="+encode(GKYL)+  "&JGDays="+encode(JGDays)+  "&DayYL="+encode(DayYL)
                        +"&GDYL="+encode(GDYL)+"&DQY="+encode(DQY)+"&WD="+encode(WD)+"&DCDY="+encode(DCDY)
                        +"&BKFlow="+encode(BKFlow)+"&GKFlow="+encode(GKFlow)
                        +"&BZ="+encode(BZ) +"&ExceptionMsg="+encode(ExceptionMsg)+"&MeterType="+ encode(meterSellType));
                String p = new String(pa);
                // The false flag makes httpPost parse and return the reply instead of null.
                res = httpPost(httpurl5, p, false);
            }
            else if("皮膜表".equals(MeterType)){

                pa=pa.append("&GouQiL="+encode(GouQiL)+"&ShiYongL="+encode(ShiYongL)+"&ShengYuL="+encode(ShengYuL)
                        +"&DB="+encode(DB)+"&CZ="+encode(CZ)
                        +"&BQYL="+encode(BKYL)+"&JGTS="+encode(JGTS)+"&RJYL="+encode(RJYL)
                        +"&MeterType="+encode(meterSellType));

                String p = new String(pa);
                res = httpPost(httpurl6, p, false);
            }


        }
        else{
            // Example: f_metertype "流量计" with f_isicmeter "是" posts to httpurl3, and with any
            // other flag to httpurl1. "机械表" maps to httpurl4 or httpurl2 the same way, and any
            // other meter type sends nothing.
            if("流量计".equals(SQMeterType)){
                if("是".equals(isICMmeter)){
                    pa = pa.append("&SJZGQL=" + encode(SJZGQL) + "&BKLJ=" + encode(BKLJ) + "&ICSYL=" + encode(ICSYL)
                            + "&BYHJ=" + encode(BYHJ)
                            + "&CZ=" + encode(CZ) + "&BKYL=" + encode(BKYL)+ "&GKLJ=" + encode(GKLJ)
                            + "&GKYL=" + encode(GKYL)+"&A_B="+encode(A_B)
                            + "&JGDays="+encode(JGDays) +"&DayYL="+encode(DayYL)+"&GDYL="+encode(GDYL)
                            +"&DQY="+encode(DQY)
                            + "&WD="+encode(WD) +"&DCDY="+encode(DCDY)+"&BKFlow="+encode(BKFlow)
                            +"&GKFlow="+encode(GKFlow)+"&C_D="+encode(C_D));
                    String p = new String(pa);
                    res = httpPost(httpurl3, p, false);
                }
                else{
                    pa = pa.append("&BKLJ=" + encode(BKLJ) + "&BKYL=" + encode(BKYL)+"&GKLJ=" + encode(GKLJ)
                            + "&GKYL=" + encode(GKYL)
                            +"&A_B="+encode(A_B) + "&JGDays="+encode(JGDays) +"&DayYL="+encode(DayYL)
                            +"&GDYL="+encode(GDYL)+"&DQY="+encode(DQY)
                            + "&WD="+encode(WD) +"&DCDY="+encode(DCDY)+"&BKFlow="+encode(BKFlow)
                            +"&GKFlow="+encode(GKFlow)+"&C_D="+encode(C_D));
                    String p = new String(pa);
                    res = httpPost(httpurl1, p, false);
                }

            }
            else if("机械表".equals(SQMeterType)){
                if("是".equals(isICMmeter)){
                    pa = pa.append("&SJZGQL=" + encode(SJZGQL) + "&ICSYL=" + encode(ICSYL) + "&BKLJ=" + encode(BKLJ)
                            + "&BYHJ=" + encode(BYHJ)
                            + "&CZ=" + encode(CZ) + "&BKYL=" + encode(BKYL) + "&JGDays="+encode(JGDays)
                            +"&DayYL="+encode(DayYL));
                    String p = new String(pa);
                    res = httpPost(httpurl4, p, false);
                }
                else{
                    pa = pa.append("&SJZGQL=" + encode(SJZGQL) + "&ICSYL=" + encode(ICSYL) + "&JBLJ=" + encode(JBLJ)
                            + "&DBZ=" + encode(DBZ)
                            + "&BQYL=" + encode(BQYL) + "&CZ=" + encode(CZ) + "&JGDays="+encode(JGDays)
                            +"&DayYL="+encode(DayYL));
                    String p = new String(pa);
                    res = httpPost(httpurl2, p, false);
                }
            }
        }


        return res;
    }

    // Each value is form-encoded, so an '&', '=', '%' or '+' in it stays inside its own field.
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public static JSONObject httpPost(String url, String Param,
                                      Boolean noNeedResponse) {
        // Connecting may take up to 10000 ms and each read may wait up to 30000 ms; exceeding
        // either surfaces as an IOException caught below.
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 30000);
        // A new client is built for every call and shut down at its end, so no connections are
        // shared between records.
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        JSONObject jsonResult = null;
        String jsonStr = "{}";
        HttpPost method = new HttpPost(url);
        try {
            // A null Param sends the POST with no body.
            if (null != Param) {
                StringEntity entity = new StringEntity(Param, "utf-8");
                entity.setContentEncoding("utf-8");
                entity.setContentType("application/x-www-form-urlencoded");
                method.setEntity(entity);
            }
            HttpResponse result = httpClient.execute(method);
            // A non-200 body is not read; the error JSON records the URL and status code under
            // RetCode "10".
            if (result.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                jsonStr = "{\"url\":\"" + url + "\",\"error\":{\"errMsg\":\"http请求错误:"
                        + result.getStatusLine().getStatusCode()
                        + "\"},\"RetCode\":\"10\"}";
            } else {
                // 读取服务器返回过来的json字符串数据
                jsonStr = EntityUtils.toString(result.getEntity(), "gbk");
                // GBK is passed as the charset for a reply that names none. With noNeedResponse
                // true the method returns null after reading the body, and the finally block still
                // shuts the client down.
                if (noNeedResponse) {
                    return null;
                }
            }
        } catch (IOException e) {
            // Timeouts and other IO failures give RetCode "11", the same code toUpdate presets
            // when nothing was sent, so updateDataSync treats both alike.
            jsonStr = "{\"error\":{\"errMsg\":\"请求超时:" + e.getMessage()
                    + "\"},\"RetCode\":\"11\"}";
        } finally {
            // Releases the client's connection, also when a non-200 reply is left unread.
            httpClient.getConnectionManager().shutdown();
        }
        try {
            // 把json字符串转换成json对象
            jsonResult = new JSONObject(jsonStr);
        } catch (Exception e) {
            // A body that is not a JSON object becomes RetCode "17", and the raw text appears only
            // in the debug log.
            log.debug("http返回值格式错误:jsonStr=" + jsonStr);
            jsonResult = new JSONObject(
                    "{\"error\":{\"errMsg\":\"http返回值格式错误\"},\"RetCode\":\"17\"}");
        }

        // Signature is dropped, and Data is moved under the lowercase key data, replacing any data
        // key the reply already had.
        if (jsonResult.has("Signature")) {
            jsonResult.remove("Signature");
        }
        if (jsonResult.has("Data")) {
            Object data = jsonResult.get("Data");
            jsonResult.remove("Data");
            jsonResult.put("data", data);
        }

        // Logs the request body next to the reply at debug level.
        log.debug(Param + "请求返回值" + jsonResult);
        return jsonResult;
    }
}
