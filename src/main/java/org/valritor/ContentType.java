/*
 * Lists payload kinds, each pairing the Java class its content is held in with a short label.
 */
package org.valritor;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;

/**
 * 内容类型<br/>
 *
 */
public enum ContentType {
	/**
	 * 字节数组
	 */
	BYTE_ARRAY(byte[].class, "字节数组"),

	/** 字符串 */
	STRING(String.class, "普通字符串"),

	/** JSONObject */
	JSON_OBJECT(JSONObject.class, "json对象"),

	/** JSONArray */
	JSON_ARRAY(JSONArray.class, "json数组"),

	/** Base64字符串 */
	BASE64(String.class, "base64字符串"),

	/** Hex字符串 */
	HEX_STRING(String.class, "HEX字符串");

	/**
	 * Not unique per constant: STRING, BASE64 and HEX_STRING all use String.class, so tell kinds
	 * apart by constant, not by type.
	 */
	private final Class<?> type;
	private final String desc;

	ContentType(Class<?> type, String desc) {
		this.type = type;
		this.desc = desc;
	}

	public Class<?> getType() {
		return type;
	}

	public String getDesc() {
		return desc;
	}
}
