/*
 * Envelope of a service reply: an Integer code, a message and a Response whose cont and list are
 * typed only as Object, so each caller has to convert them to the type it expects.
 */
package com.tormelix.Bean;

/**
 * 接口返回: code, msg, response 中的 cont (对象) 和 list (列表)
 */
public class JsonResult {
	private Integer code;
	private String msg;
	private Response response;

	public Integer getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public Response getResponse() {
		return response;
	}

	@Override
	public String toString() {
		// Nests Response's own form, e.g. JsonResult [code=0, msg=ok, response={cont=...,
		// list=...}], or response=null when the reply had none.
		return "JsonResult [code=" + code + ", msg=" + msg + ", response=" + response + "]";
	}

	public static class Response {
		private Object cont;
		private Object list;

		public Object getCont() {
			return cont;
		}

		public Object getList() {
			return list;
		}

		@Override
		public String toString() {
			return "{cont=" + cont + ", list=" + list + "}";
		}
	}
}
