/*
 * Stand-in for the logic server, which can't be had here. A logic is the SQL file logic/NAME.sql on
 * the classpath; the values of the JSON parameter object are its named parameters (:id).
 */
package com.telvalia.logic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.StreamUtils;

public class LogicServer {

    @Autowired
    DataSource dataSource;

    /** Rows come back as a JSONArray of JSONObjects, json columns parsed; other statements give their update count. */
    public Object run(String name, JSONObject param) throws IOException {
        String sql = StreamUtils.copyToString(
                new ClassPathResource("logic/" + name + ".sql").getInputStream(), StandardCharsets.UTF_8);
        return new NamedParameterJdbcTemplate(dataSource).execute(sql, param.toMap(), ps -> {
            if (!ps.execute()) {
                return ps.getUpdateCount();
            }
            ResultSet rs = ps.getResultSet();
            ResultSetMetaData meta = rs.getMetaData();
            JSONArray rows = new JSONArray();
            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    if (value != null && meta.getColumnTypeName(i).startsWith("json")) {
                        value = new JSONTokener(rs.getString(i)).nextValue();
                    }
                    row.put(meta.getColumnLabel(i), value == null ? JSONObject.NULL : value);
                }
                rows.put(row);
            }
            return rows;
        });
    }
}
