/*
 * main picks one of five branches by the bean name that the channel code maps to. Each branch
 * opens the local server it needs with try-with-resources, so the server stops as soon as that
 * call returns or throws. The static helpers that build orders and channel params are also used by
 * the tests, so changing a field here changes what every test sends. pay, transfer and query all
 * call beforePay first and afterPay in a finally block, so afterPay runs even when the request
 * throws.
 */
package org.tellatro.example;

import com.alibaba.fastjson.JSONObject;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.tellatro.pay.PayPlugService;
import org.tellatro.pay.comm.channel.wechat.WxPayProperties;
import org.tellatro.pay.comm.enums.BizSceneEnum;
import org.tellatro.pay.comm.enums.PayServiceEnum;
import org.tellatro.pay.comm.enums.ProductCodeEnum;
import org.tellatro.pay.comm.model.Extra;
import org.tellatro.pay.comm.model.PayOrderDto;
import org.tellatro.pay.comm.model.PayeeInfo;
import org.tellatro.pay.comm.model.TransferOrderDto;
import org.tellatro.pay.service.OrderSuccessCallback;
import org.tellatro.query.TransferQueryService;
import org.tellatro.stubs.AlipayGatewayStub;
import org.tellatro.stubs.WxPayStub;
import org.tellatro.transfer.TransferPlugService;

/**
 * Does the paying platform's part: finds the plug-in bean for a channel code through
 * PayServiceEnum in a Spring context over org.tellatro, and calls beforePay, payReq or transferReq,
 * afterPay. Pay amounts are in cents, transfer amounts in yuan. The WeChat channels, the Alipay QR
 * pay and the Alipay transfer start their stand-in from stubs/ first.
 * <pre>
 * CHANNEL_CODE AMOUNT                    ALIPAY_MOBILE, ALIPAY_PC, ALIPAY_QR, WX_NATIVE, WX_MWEB
 * WX_TRANSFER AMOUNT OPENID NAME
 * ALIPAY_TRANSFER AMOUNT IDENTITY NAME   the transfer, then its query
 * </pre>
 */
public class PayExample {
    public static final String MCH_ID = "1000000001";
    /**
     * A merchant key made for this run, shared by the orders and the WeChat Pay stand-in.
     */
    public static final String MCH_KEY = UUID.randomUUID().toString().replace("-", "");
    /**
     * The file name under the temporary cert root; wxChannelParam sends the same name as
     * certLocalPath, so both refer to the file that wxTransferOrder writes.
     */
    public static final String CERT_LOCAL_PATH = "apiclient_cert.p12";

    public static void main(String[] args) throws Exception {
        // args[0] is the channel code; receServcieName accepts any letter case and gives null for
        // an unknown code, and a missing argument throws ArrayIndexOutOfBoundsException here.
        String serviceName = PayServiceEnum.receServcieName(args[0]);
        // Accepts every notification by returning true after printing it.
        OrderSuccessCallback callback = (orderId, channelOrderNo) -> {
            System.out.println("callback: orderId=" + orderId + ", channelOrderNo=" + channelOrderNo);
            return true;
        };
        // Scanning org.tellatro registers the plug-in services and AlipayConfig as beans, and
        // try-with-resources closes the context after whichever branch runs.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("org.tellatro")) {
            // The null test comes first so containsBean never sees null; System.exit stops the run
            // before any branch is tried.
            if (serviceName == null || !context.containsBean(serviceName)) {
                System.out.println("No service for channel code " + args[0]);
                System.exit(1);
            }
            // The app key pair: its private half signs Alipay requests and its public half is what
            // the gateway stub verifies with. The WeChat branches never use it.
            KeyPair app = rsaKeyPair();
            // The branches compare bean names rather than channel codes, so a lower-case code
            // reaches the same branch.
            if (serviceName.equals("aliUniTransferService")) {
                try (AlipayGatewayStub gateway = new AlipayGatewayStub(base64(app.getPublic().getEncoded()))) {
                    TransferOrderDto order = alipayTransferOrder(args[1], args[2], args[3],
                            alipayChannelParam(gateway.url(), app, gateway.alipayPublicKey()));
                    Map<String, Object> result = transfer(context, args[0], order, callback);
                    System.out.println(result);
                    // Keeps the gateway's order_id on the same order so that the query which
                    // follows looks up this transfer.
                    order.setChannelOrderNo((String) result.get("order_id"));
                    System.out.println(query(context, order, callback));
                }
            } else if (serviceName.equals("aliQrPayService")) {
                try (AlipayGatewayStub gateway = new AlipayGatewayStub(base64(app.getPublic().getEncoded()))) {
                    System.out.println(pay(context, args[0], alipayOrder(args[1],
                            alipayChannelParam(gateway.url(), app, gateway.alipayPublicKey())), callback));
                }
            } else if (serviceName.equals("wxCompanyTransferService")) {
                // The stub and the order share MCH_KEY; with any other key the call ends in
                // ForbesException, as WxPayTest shows.
                try (WxPayStub wxPay = new WxPayStub(MCH_KEY)) {
                    System.out.println(transfer(context, args[0], wxTransferOrder(args[1], args[2], args[3],
                            wxPayProperties(wxPay.url()), MCH_KEY), callback));
                }
            } else if (serviceName.startsWith("wx")) {
                try (WxPayStub wxPay = new WxPayStub(MCH_KEY)) {
                    System.out.println(pay(context, args[0], wxOrder(args[0], args[1], wxPayProperties(wxPay.url()), MCH_KEY), callback));
                }
            } else {
                // Mobile and PC pay build signed parameters without calling the gateway, since
                // AlipayPayTest runs them with no server. The URL and the fresh Alipay public key
                // are therefore never contacted or checked here.
                String channelParam = alipayChannelParam("https://openapi.alipay.com/gateway.do", app,
                        base64(rsaKeyPair().getPublic().getEncoded()));
                System.out.println(pay(context, args[0], alipayOrder(args[1], channelParam), callback));
            }
        }
    }

    /**
     * Looks the bean up by channel code again, so a bean under that name that is not a
     * PayPlugService makes getBean throw. afterPay runs in finally, whether payReq returns or
     * throws.
     */
    public static Map<String, Object> pay(ApplicationContext context, String channelCode, PayOrderDto order,
                                          OrderSuccessCallback callback) {
        PayPlugService service = context.getBean(PayServiceEnum.receServcieName(channelCode), PayPlugService.class);
        service.beforePay(order);
        try {
            // The request parameters are an empty JSON object; the order reaches the service only
            // through beforePay.
            return service.payReq(new JSONObject(), callback);
        } finally {
            service.afterPay();
        }
    }

    /**
     * Follows the same beforePay, request, afterPay order as pay, but for TransferPlugService
     * beans, whose amounts are yuan text.
     */
    public static Map<String, Object> transfer(ApplicationContext context, String channelCode, TransferOrderDto order,
                                               OrderSuccessCallback callback) {
        TransferPlugService service = context.getBean(PayServiceEnum.receServcieName(channelCode), TransferPlugService.class);
        service.beforePay(order);
        try {
            return service.transferReq(new JSONObject(), callback);
        } finally {
            service.afterPay();
        }
    }

    /**
     * Always uses the aliTransferQueryService bean; the order must already carry the channel order
     * number taken from the transfer's order_id.
     */
    public static Map<String, Object> query(ApplicationContext context, TransferOrderDto order, OrderSuccessCallback callback) {
        TransferQueryService service = context.getBean("aliTransferQueryService", TransferQueryService.class);
        service.beforePay(order);
        try {
            return service.transferQuery(new JSONObject(), callback);
        } finally {
            service.afterPay();
        }
    }

    /**
     * The amount is cents as text: "1250" goes to Alipay as total_amount "12.50" (AlipayPayTest).
     * Text that is not a number throws NumberFormatException.
     */
    public static PayOrderDto alipayOrder(String amount, String channelParam) {
        return PayOrderDto.PayOrderDtoBuild.build().setPayOrderId("P" + System.nanoTime())
                .setSubject("example").setBody("example order").setAmount(new BigDecimal(amount))
                .setPayChannelParam(channelParam);
    }

    /**
     * The channel params that AlipayConfig.init reads.
     */
    public static String alipayChannelParam(String url, KeyPair app, String alipayPublicKey) {
        JSONObject channelParam = new JSONObject();
        channelParam.put("url", url);
        // A fixed app id; the gateway stub checks only the sign, never this value.
        channelParam.put("appId", "2021000000000001");
        // getEncoded gives the PKCS#8 form, and its Base64 text is what the Alipay SDK's signer
        // takes as a private key.
        channelParam.put("privateKey", base64(app.getPrivate().getEncoded()));
        channelParam.put("alipayPublicKey", alipayPublicKey);
        channelParam.put("notifyUrl", "http://127.0.0.1/notify");
        channelParam.put("returnUrl", "http://127.0.0.1/return");
        return channelParam.toJSONString();
    }

    public static TransferOrderDto alipayTransferOrder(String amount, String identity, String name, String channelParam) {
        // The biz scene is derived from the product code: TRANS_ACCOUNT_NO_PWD maps to
        // DIRECT_TRANSFER, which the gateway records (AlipayTransferTest).
        String productCode = ProductCodeEnum.TRANS_ACCOUNT_NO_PWD.getCode();
        // transAmount stays yuan text: "12.5" is recorded by the gateway as "12.50".
        return TransferOrderDto.TransferOrderDtoBuild.build().setTransOrderId("T" + System.nanoTime())
                .setOutBizNo("B" + System.nanoTime()).setTransAmount(amount).setProductCode(productCode)
                .setBizScene(BizSceneEnum.receCode(productCode)).setOrderTitle("example transfer")
                .setPayChannelParam(channelParam)
                .setPayeeInfo(new PayeeInfo().setIdentity(identity).setIdentityType("ALIPAY_LOGON_ID").setName(name));
    }

    /**
     * Sets only the base URL and the notify URL; certRootPath stays null until wxTransferOrder
     * sets it on this same object.
     */
    public static WxPayProperties wxPayProperties(String payBaseUrl) {
        return new WxPayProperties().setPayBaseUrl(payBaseUrl).setNotifyUrl("http://127.0.0.1/notify");
    }

    public static PayOrderDto wxOrder(String channelCode, String amount, WxPayProperties properties, String mchKey) {
        // The trade type is the code after its first three characters, upper-cased: "WX_NATIVE"
        // gives "NATIVE" and "wx_mweb" gives "MWEB". A code shorter than three characters throws
        // StringIndexOutOfBoundsException.
        String tradeType = channelCode.substring("WX_".length()).toUpperCase();
        // The amount is cents and is sent unchanged as total_fee, so "1250" becomes 1250. Extra,
        // with an h5_info scene, is set for every trade type, not only MWEB.
        return PayOrderDto.PayOrderDtoBuild.build().setPayOrderId("P" + System.nanoTime()).setMchId(MCH_ID)
                .setMchKey(mchKey).setTradeType(tradeType).setBody("example order").setAmount(new BigDecimal(amount))
                .setClientIp("127.0.0.1").setWxPayProperties(properties)
                .setPayChannelParam(wxChannelParam())
                .setExtra(new Extra().setProductId("example-product")
                        .setSceneInfo("{\"h5_info\":{\"type\":\"Wap\",\"wap_url\":\"http://127.0.0.1\",\"wap_name\":\"example\"}}"));
    }

    /**
     * The transfer loads the PKCS12 file at certRootPath/certLocalPath, with the merchant id as its
     * password: an empty one is made here, since the call goes over plain http to the stand-in.
     */
    public static TransferOrderDto wxTransferOrder(String amount, String openId, String name, WxPayProperties properties,
                                                   String mchKey) throws Exception {
        // Every call creates a fresh temporary directory that holds only this keystore file.
        Path certRoot = Files.createTempDirectory("wxpay");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) starts an empty PKCS12 store, which is then written with MCH_ID as its
        // password.
        keyStore.load(null, null);
        try (OutputStream out = Files.newOutputStream(certRoot.resolve(CERT_LOCAL_PATH))) {
            keyStore.store(out, MCH_ID.toCharArray());
        }
        // The amount is yuan text, and "12.34" reaches WeChat as 1234 cents (WxPayTest).
        // setCertRootPath changes the properties object the caller passed in.
        return TransferOrderDto.TransferOrderDtoBuild.build().setMchId(MCH_ID).setMchKey(mchKey)
                .setTransOrderId("T" + System.nanoTime()).setOutBizNo("B" + System.nanoTime()).setTransAmount(amount)
                .setOrderTitle("example transfer").setClientIp("127.0.0.1")
                .setWxPayProperties(properties.setCertRootPath(certRoot.toString())).setPayChannelParam(wxChannelParam())
                .setPayeeInfo(new PayeeInfo().setIdentity(openId).setName(name));
    }

    /**
     * certLocalPath must equal CERT_LOCAL_PATH so that the cert loader, joining it to
     * certRootPath, finds the file written by wxTransferOrder.
     */
    private static String wxChannelParam() {
        return "{\"appId\":\"wx0000000000000001\",\"certLocalPath\":\"" + CERT_LOCAL_PATH + "\"}";
    }

    /**
     * Each call makes a new 2048-bit RSA pair, so two calls never give keys that verify each
     * other's signatures.
     */
    public static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Standard Base64, padded and without line breaks, which is the form keys take in the channel
     * params and in the gateway stub.
     */
    public static String base64(byte[] key) {
        return Base64.getEncoder().encodeToString(key);
    }
}
