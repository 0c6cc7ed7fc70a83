package com.config;

public class Version {

	/**
	 * 客户端版本号,连接时传给服务端.
	 */
	public static final String clientVersion = "3.2";

	/**
	 * 获取服务端的版本号,通过启动时赋值：java -Dservice.version="1.0" -jar xxx.jar
	 * 
	 * @return
	 */
	public static String getVersion() {
		// Returns an empty string when unset; the GlacierClient constructor sets the property
		// first.
		return System.getProperty("service.version", "");
	}
}
