/*
 * Each request to either path goes through handle: its XML fields are parsed and recorded, the
 * sign is checked before any field rule, and the answer is built in insertion order, signed with
 * the request's sign type (MD5 if absent) and written back as CDATA XML. Transfer payment numbers
 * join the current milliseconds to a counter.
 */
package org.tellatro.stubs;

import com.github.binarywang.wxpay.constant.WxPayConstants;
import com.github.binarywang.wxpay.util.SignUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for WeChat Pay's v2 XML API, not the real server: an HTTP server on 127.0.0.1, on a
 * port chosen at start, answering the unified order and the company transfer from what it is
 * sent. It checks each request's sign with the merchant key it was started with and the fields
 * each call needs, and signs every answer with that key.
 */
public class WxPayStub implements AutoCloseable {
    private final String mchKey;
    private final HttpServer server;
    private final AtomicLong paymentSequence = new AtomicLong();
    /**
     * Every request it was sent, as its fields.
     */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    public WxPayStub(String mchKey) throws IOException {
        this.mchKey = mchKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pay/unifiedorder", this::handle);
        // Company transfers are accepted over plain HTTP with no client certificate, unlike WeChat
        // Pay, which requires the merchant's certificate for this call.
        server.createContext("/mmpaymkttransfers/promotion/transfers", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> request = fields(exchange);
        requests.add(request);
        boolean unifiedOrder = exchange.getRequestURI().getPath().equals("/pay/unifiedorder");
        String signType = request.getOrDefault("sign_type", WxPayConstants.SignType.MD5);
        String[] fault = !SignUtils.checkSign(request, signType, mchKey) ? new String[]{"SIGNERROR", "签名错误"}
                : unifiedOrder ? orderFault(request) : transferFault(request);

        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("return_code", "SUCCESS");
        answer.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
        if (fault != null) {
            answer.put("result_code", "FAIL");
            answer.put("err_code", fault[0]);
            answer.put("err_code_des", fault[1]);
        } else if (unifiedOrder) {
            String prepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
            answer.put("result_code", "SUCCESS");
            answer.put("appid", request.get("appid"));
            answer.put("mch_id", request.get("mch_id"));
            answer.put("trade_type", request.get("trade_type"));
            answer.put("prepay_id", prepayId);
            if (WxPayConstants.TradeType.NATIVE.equals(request.get("trade_type"))) {
                answer.put("code_url", "weixin://wxpay/bizpayurl?pr=" + prepayId);
            } else if (WxPayConstants.TradeType.MWEB.equals(request.get("trade_type"))) {
                answer.put("mweb_url", "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=" + prepayId);
            }
        } else {
            answer.put("result_code", "SUCCESS");
            answer.put("mch_appid", request.get("mch_appid"));
            answer.put("mchid", request.get("mchid"));
            answer.put("partner_trade_no", request.get("partner_trade_no"));
            answer.put("payment_no", System.currentTimeMillis() + String.format("%06d", paymentSequence.incrementAndGet()));
            answer.put("payment_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        }
        answer.put("sign", SignUtils.createSign(answer, signType, mchKey, null));

        StringBuilder xml = new StringBuilder("<xml>");
        answer.forEach((key, value) -> xml.append('<').append(key).append("><![CDATA[").append(value)
                .append("]]></").append(key).append('>'));
        byte[] body = xml.append("</xml>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String[] orderFault(Map<String, String> request) {
        // Only product_id and the amount are checked here, while WeChat Pay also rejects an order
        // that lacks fields such as out_trade_no or body.
        if (WxPayConstants.TradeType.NATIVE.equals(request.get("trade_type")) && isBlank(request.get("product_id"))) {
            return new String[]{"PARAM_ERROR", "product_id is required for NATIVE"};
        }
        return amountFault(request.get("total_fee"));
    }

    private static String[] transferFault(Map<String, String> request) {
        if ("FORCE_CHECK".equals(request.get("check_name")) && isBlank(request.get("re_user_name"))) {
            return new String[]{"PARAM_ERROR", "re_user_name is required for FORCE_CHECK"};
        }
        return amountFault(request.get("amount"));
    }

    private static String[] amountFault(String amount) {
        return isBlank(amount) || Long.parseLong(amount) <= 0 ? new String[]{"PARAM_ERROR", "amount must be above 0"} : null;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private static Map<String, String> fields(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody()).getDocumentElement();
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    fields.put(node.getNodeName(), node.getTextContent());
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        return fields;
    }
}
