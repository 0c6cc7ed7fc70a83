/*
 * Holds message texts for failures. GlacierClient throws some of them from its constructor when
 * configuration is missing or unreadable. It throws others from its connect step when token
 * retrieval or callback registration fails, and that text then ends up in its shared response.
 */
package com.config;

public class ErrorMessage {

	public static String SESSION_IS_EMPTY = "sessionId不能为空";
	public static String USER_NAME_EMPTY = "用户名不能为空";
	public static String PWD_IS_EMPTY = "密码不能为空";
	public static String TOKEN_IS_EMPTY = "会话token为空";
	public static String AUTH_FAIL = "鉴权失败，请重新获取token";
	public static String GET_TOKEN = "获取token失败,请检查token账号是否正确";
	public static String SUCCESS = "请求成功";
	public static String FILE_ERROR = "文件路经不存在";
	public static String READ_FILE_ERROR = "文件读取报错";
	public static String INVALID_ObjectPrx = "无效的Prx结尾的类";
	public static String ICE_COMMUNICATOR_SHUTDOWN = "ICE通信器已断开";
	public static String CREATE_CLIENT_CALLBACK = "给服务端发送客户端回调代理出错";
	public static String SESSION_PRX = "给session发送客户端回调代理失败";
	public static String HEARBEAT_PRX = "给session发送心跳出错";
	/**
	 * The GlacierClient constructor throws SCOPE when token.scope is missing or empty, and VERSION
	 * when service.version is missing or empty.
	 */
	public static String SCOPE = "scope参数不能为空";
	public static String VERSION =  "service.version连接服务的版本号不能为空";
}
