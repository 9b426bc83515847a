/*
 * Unlike Alipay's gateway, this stub serves plain http and accepts any app_id and timestamp; only
 * the sign decides whether a request is accepted.
 */
package org.tellatro.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.alipay.api.internal.util.AlipaySignature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for Alipay's open gateway, not the real server: an HTTP server on 127.0.0.1, on a port
 * chosen at start, answering alipay.trade.precreate, alipay.fund.trans.uni.transfer and
 * alipay.fund.trans.common.query as DefaultAlipayClient sends them. It checks each request's RSA2
 * sign with the app's public key it was started with, records each precreated order under its
 * out_trade_no with a QR code of its own, each transfer under its out_biz_no, answers queries from
 * those records and signs every answer with a key pair of its own, whose public half is
 * alipayPublicKey().
 */
public class AlipayGatewayStub implements AutoCloseable {
    private final String appPublicKey;
    private final KeyPair keyPair;
    private final HttpServer server;
    private final AtomicLong orderSequence = new AtomicLong();
    /**
     * Each transfer's biz_content with the order_id given to it, under its out_biz_no.
     */
    public final Map<String, JSONObject> transfers = new ConcurrentHashMap<>();
    /**
     * Each precreated order's biz_content with the qr_code given to it, under its out_trade_no.
     */
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();

    public AlipayGatewayStub(String appPublicKey) throws IOException, NoSuchAlgorithmException {
        this.appPublicKey = appPublicKey;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gateway.do", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/gateway.do";
    }

    public String alipayPublicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // System params come in the query string, biz_content in the form body.
        Map<String, String> params = new HashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String method = params.getOrDefault("method", "error");
        try {
            JSONObject answer;
            if (!AlipaySignature.rsaCheckV2(new HashMap<>(params), appPublicKey, "UTF-8", "RSA2")) {
                answer = failure("40002", "Invalid Arguments", "isv.invalid-signature", "验签出错");
            } else if (method.equals("alipay.trade.precreate")) {
                answer = precreate(JSON.parseObject(params.get("biz_content")));
            } else if (method.equals("alipay.fund.trans.uni.transfer")) {
                answer = transfer(JSON.parseObject(params.get("biz_content")));
            } else if (method.equals("alipay.fund.trans.common.query")) {
                answer = query(JSON.parseObject(params.get("biz_content")));
            } else {
                answer = failure("40002", "Invalid Arguments", "isv.invalid-method", "不存在的方法名");
            }
            String content = answer.toJSONString();
            String sign = AlipaySignature.rsaSign(content,
                    Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()), "UTF-8", "RSA2");
            byte[] body = ("{\"" + method.replace('.', '_') + "_response\":" + content + ",\"sign\":\"" + sign + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (AlipayApiException e) {
            throw new IOException(e);
        }
    }

    private JSONObject precreate(JSONObject bizContent) {
        // The QR code is a link to this stub's own server, under /qr/, which nothing serves;
        // Alipay instead returns a code of its own.
        bizContent.put("qr_code", url().replace("/gateway.do", "/qr/") + orderSequence.incrementAndGet());
        orders.put(bizContent.getString("out_trade_no"), bizContent);
        JSONObject answer = success();
        answer.put("out_trade_no", bizContent.get("out_trade_no"));
        answer.put("qr_code", bizContent.get("qr_code"));
        return answer;
    }

    private JSONObject transfer(JSONObject bizContent) {
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String orderId = LocalDateTime.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%012d", orderSequence.incrementAndGet());
        bizContent.put("order_id", orderId);
        bizContent.put("pay_fund_order_id", orderId + "01");
        // Every transfer succeeds at once; unlike Alipay, the stub checks no balance, payee or
        // amount.
        bizContent.put("status", "SUCCESS");
        bizContent.put("trans_date", time);
        transfers.put(bizContent.getString("out_biz_no"), bizContent);
        JSONObject answer = success();
        for (String key : new String[]{"out_biz_no", "order_id", "pay_fund_order_id", "status", "trans_date"}) {
            answer.put(key, bizContent.get(key));
        }
        return answer;
    }

    private JSONObject query(JSONObject bizContent) {
        // Each of order_id and out_biz_no that the query gives must match the recorded transfer.
        JSONObject transfer = transfers.values().stream()
                .filter(t -> matches(t, bizContent, "order_id") && matches(t, bizContent, "out_biz_no"))
                .findFirst().orElse(null);
        if (transfer == null) {
            return failure("40004", "Business Failed", "ORDER_NOT_EXIST", "转账订单不存在");
        }
        JSONObject answer = success();
        for (String key : new String[]{"out_biz_no", "order_id", "pay_fund_order_id", "status", "trans_amount"}) {
            answer.put(key, transfer.get(key));
        }
        answer.put("pay_date", transfer.get("trans_date"));
        return answer;
    }

    private static boolean matches(JSONObject transfer, JSONObject bizContent, String key) {
        return !bizContent.containsKey(key) || bizContent.getString(key).equals(transfer.getString(key));
    }

    private static JSONObject success() {
        JSONObject answer = new JSONObject(true);
        answer.put("code", "10000");
        answer.put("msg", "Success");
        return answer;
    }

    private static JSONObject failure(String code, String msg, String subCode, String subMsg) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", code);
        answer.put("msg", msg);
        answer.put("sub_code", subCode);
        answer.put("sub_msg", subMsg);
        return answer;
    }

    private static void decode(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
    }
}
