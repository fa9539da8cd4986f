package org.valritor.utils;

import cn.hutool.core.map.MapUtil;
import cn.hutool.crypto.SecureUtil;

import java.util.Map;

/**
 * 请求签名工具
 */
public class SignatureUtils {

    /**
     * 生成签名：以AccessKeySecret为密钥，对请求方法与按参数名排序后的参数做HmacSHA256
     * @param method 请求方法
     * @param params 请求参数
     * @param secret AccessKeySecret
     * @return 小写十六进制的签名
     */
    public static String generate(String method, Map<String, String> params, String secret) throws Exception {
        String query = MapUtil.sortJoin(params, "&", "=", false);
        return SecureUtil.hmacSha256(secret).digestHex(method + "&" + query);
    }
}
